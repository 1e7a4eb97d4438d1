/*
 * Runs Weibo SSO login and reports the result to an AuthListener. onCreate builds an AuthInfo once
 * from the platform's AppId and RedirectUrl. authorize creates a fresh SsoHandler for the activity
 * and starts it with this object as the Weibo listener, and onActivityResult hands returned
 * results to that SsoHandler. Success yields a fixed four-key map, an exception yields code 3
 * wrapping 3003, and a cancel yields code 2.
 */
package com.qihoo.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.socialize.AuthListener;
import com.qihoo.socialize.Platform;
import com.qihoo.socialize.SocializeException;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.HashMap;
import java.util.Map;

/**
 * 微博 授权处理器
 */
public class UsercenterSinaHandler extends SocializeAuthHandler implements WeiboAuthListener {

    /**
     * Built only on the first onCreate; later calls keep the first AppId and redirect URL even if
     * the config differs.
     */
    private AuthInfo mAuthInfo;
    private Platform mPlatform;
    private AuthListener mAuthListener;
    private SsoHandler mSsoHandler;

    @Override
    public void authorize(Activity activity, AuthListener listener) {
        mAuthListener = listener;
        // A new SsoHandler for each authorize, replacing any earlier one; onActivityResult relies
        // on it being set, so authorize must come first.
        mSsoHandler = new SsoHandler(activity, mAuthInfo);
        mSsoHandler.authorize(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Context context, Platform platform) {
        super.onCreate(context, platform);
        mPlatform = platform;

        Sina sinaConfig = (Sina) mPlatform;

        if (mAuthInfo == null) {
            mAuthInfo = new AuthInfo(context, sinaConfig.AppId, sinaConfig.RedirectUrl, null);
        }
    }

    @Override
    public void onComplete(Bundle bundle) {
        if (mAuthListener != null) {
            mAuthListener.onComplete(mPlatform.getName(), 1, dealComplete(bundle));
        }
    }

    /**
     * Always produces exactly the keys uid, access_token, expires_in and phone_num; absent or
     * empty values, or a null bundle, become "".
     */
    private Map<String, String> dealComplete(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        getString(bundle, "uid", "", map);
        getString(bundle, "access_token", "", map);
        getString(bundle, "expires_in", "", map);
        getString(bundle, "phone_num", "", map);
        return map;
    }

    /**
     * Example: a bundle with uid "12" and no phone_num puts uid=12 and phone_num="".
     */
    private void getString(Bundle bundle, String key, String defaultValue, Map<String, String> map) {
        if (bundle != null) {
            String value = bundle.getString(key);
            value = TextUtils.isEmpty(value) ? defaultValue : value;
            map.put(key, value);
        } else {
            map.put(key, defaultValue);
        }
    }

    @Override
    public void onWeiboException(WeiboException e) {
        if (mAuthListener != null) {
            // Wraps the Weibo message and cause under code 3003.
            SocializeException t = new SocializeException(3003, e.getMessage(), e.getCause());
            mAuthListener.onError(mPlatform.getName(), 3, t);
        }
    }

    @Override
    public void onCancel() {
        if (mAuthListener != null) {
            mAuthListener.onCancel(mPlatform.getName(), 2);
        }
    }

}
