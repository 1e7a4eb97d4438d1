package com.android.volleypro.interceptor.impl;

import com.android.volley.Request;
import com.android.volleypro.interceptor.RequestInterceptor;

import java.util.Map;

/**
 * STAND-IN for the maker's anti-spider request signing (AntiSpiderConfig.mode 1). Its server protocol is not
 * part of this build, so requests pass unsigned.
 */
public class AntiSpiderInterceptor implements RequestInterceptor {

    @Override
    public void onRequest(Request<?> request, Map<String, String> headers) {
    }
}
