/*
 * Adds the configured User-Agent to each request attempt's headers.
 */
package com.android.volleypro.interceptor.impl;

import com.android.volley.Request;
import com.android.volleypro.interceptor.RequestInterceptor;

import java.util.Map;

/**
 * Sends the app's User-Agent with every request.
 */
public class UserAgentInterceptor implements RequestInterceptor {

    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void onRequest(Request<?> request, Map<String, String> headers) {
        // A null agent leaves the headers unchanged. Otherwise it replaces any User-Agent set
        // earlier in the chain.
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
    }
}
