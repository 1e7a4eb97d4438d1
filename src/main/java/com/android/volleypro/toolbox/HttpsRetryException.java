package com.android.volleypro.toolbox;

import java.io.IOException;

/**
 * Thrown during an attempt when the request must be repeated over https; VolleyBasicNetwork then switches
 * the URL to https and tries again under the request's retry policy.
 */
public class HttpsRetryException extends IOException {

    public HttpsRetryException(String message) {
        super(message);
    }
}
