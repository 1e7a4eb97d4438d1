package com.android.volleypro.interceptor;

import com.android.volley.Request;

import org.apache.http.HttpResponse;

import java.util.Map;

/**
 * Sees each attempt's outcome; the response and body are null when the attempt failed before they arrived.
 */
public interface ResponseInterceptor {

    void onResponse(Request<?> request, HttpResponse response, Map<String, String> headers, byte[] body);
}
