package com.android.volleypro.toolbox;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * The app's JSON request: a JSON object answer, cached by the server's cache headers.
 */
public class BaseJsonObjectRequest extends JsonObjectRequest {

    public BaseJsonObjectRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }
}
