package com.android.volleypro;

import org.apache.http.HttpEntity;

/**
 * The final response of a request whose redirects were followed: its entity (headers and length; the body is not read).
 */
public class HttpResponseData {

    public HttpEntity httpEntity;

    public HttpResponseData(HttpEntity httpEntity) {
        this.httpEntity = httpEntity;
    }
}
