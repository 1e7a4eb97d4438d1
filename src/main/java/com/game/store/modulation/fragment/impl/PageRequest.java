/*
 * Wraps one Volley JSON GET of a list page so callers get a single callback, with the page JSON on
 * success or null on any error, and can cancel the request or ask whether it is done.
 */
package com.game.store.modulation.fragment.impl;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volleypro.toolbox.VolleyHttpClient;

import org.json.JSONObject;

/**
 * One GET of a list page through Volley; the callback gets the page JSON, or null on any error.
 */
public class PageRequest {

    public interface Callback<T> {
        void onResult(T result);
    }

    private final JsonObjectRequest request;
    /**
     * Volatile so a read on one thread sees a write made on another.
     */
    private volatile boolean finished;

    /**
     * A null body makes JsonObjectRequest send a GET; both listeners mark the request finished
     * before calling back, so the callback already sees isFinished() as true.
     */
    private PageRequest(String url, final Callback<JSONObject> callback) {
        request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                finished = true;
                callback.onResult(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                finished = true;
                callback.onResult(null);
            }
        });
        // Turns off Volley's cache, so each start reaches the network.
        request.setShouldCache(false);
    }

    public static PageRequest create(String url, Callback<JSONObject> callback) {
        return new PageRequest(url, callback);
    }

    public void start() {
        VolleyHttpClient.getInstance().addToQueue(request);
    }

    public void cancel() {
        request.cancel();
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }
}
