package com.android.volleypro.toolbox;

import android.util.Pair;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A GET for a JSON object whose answer is kept in the cache whatever the server's cache headers say. When a
 * cached answer exists it is delivered at once as (true, json), then the network is asked again and its
 * answer follows as (false, json) unless the server says 304.
 */
public class ForceCacheJsonObjectRequest extends JsonObjectRequest {

    /** Header put into the stored entry only, so a response rebuilt from the cache can be told from a network one. */
    private static final String FROM_CACHE_HEADER = "X-Force-Cache-Entry";

    private final Priority priority;
    private final Response.Listener<Pair<Boolean, JSONObject>> pairListener;
    private volatile boolean fromCache;

    public ForceCacheJsonObjectRequest(String url, Priority priority, JSONObject body,
                                       Response.Listener<Pair<Boolean, JSONObject>> listener,
                                       Response.ErrorListener errorListener) {
        super(Method.GET, url, body, null, errorListener);
        this.priority = priority;
        this.pairListener = listener;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        fromCache = response.headers != null && response.headers.containsKey(FROM_CACHE_HEADER);
        Response<JSONObject> parsed = super.parseNetworkResponse(response);
        if (!parsed.isSuccess()) {
            return parsed;
        }
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        if (entry == null) {
            entry = new Cache.Entry();
            entry.data = response.data;
        }
        // Never expires, but always asks the network again after delivering the cached answer.
        entry.ttl = Long.MAX_VALUE;
        entry.softTtl = 0;
        entry.responseHeaders = new HashMap<>(response.headers);
        entry.responseHeaders.put(FROM_CACHE_HEADER, "1");
        return Response.success(parsed.result, entry);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (pairListener != null) {
            pairListener.onResponse(new Pair<>(fromCache, response));
        }
    }
}
