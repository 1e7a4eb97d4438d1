package com.android.volleypro.interceptor;

import com.android.volley.Request;

import java.io.IOException;
import java.util.Map;

/**
 * Sees each attempt of a request before it is sent and may add headers. May throw
 * {@link com.android.volleypro.toolbox.HttpsRetryException} to repeat the request over https.
 */
public interface RequestInterceptor {

    void onRequest(Request<?> request, Map<String, String> headers) throws IOException;
}
