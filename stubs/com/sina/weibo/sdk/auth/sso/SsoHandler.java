package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.security.SecureRandom;

/**
 * Stand-in for the Weibo SDK's SSO handler (the Weibo sign-in service is not rebuilt). It answers
 * an authorization itself, as the Weibo app would: an app key with a redirect URL is granted (the
 * device's Weibo uid and a fresh access token), a request without a redirect URL is cancelled, and
 * one without an app key fails. Answers come on the main thread.
 */
public class SsoHandler {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String UID = String.valueOf(1000000000L + RANDOM.nextInt(1000000000));

    private final AuthInfo authInfo;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (authInfo == null || TextUtils.isEmpty(authInfo.appKey)) {
                    listener.onWeiboException(new WeiboException("app key missing"));
                } else if (TextUtils.isEmpty(authInfo.redirectUrl)) {
                    listener.onCancel();
                } else {
                    Bundle values = new Bundle();
                    values.putString("uid", UID);
                    values.putString("access_token", "2.00" + Long.toHexString(RANDOM.nextLong()));
                    values.putString("expires_in", "157679999");
                    listener.onComplete(values);
                }
            }
        });
    }

    /** The stand-in answers without an activity result, so there is nothing to read. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
