/*
 * Runs QQ login through the Tencent SDK and turns its callbacks into AuthListener events. onCreate
 * builds the Tencent instance from the platform's AppId, so it must run before authorize.
 * authorize uses client login when SSO is supported and server-side login otherwise, and
 * onActivityResult feeds returned results back to the SDK with this object as listener.
 * Completion, error and cancel reach the listener with codes 1, 3 and 2.
 */
package com.qihoo.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.socialize.AuthListener;
import com.qihoo.socialize.Platform;
import com.qihoo.socialize.SocializeException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ 授权处理器
 */
public class UsercenterQqHandler extends SocializeAuthHandler implements IUiListener {

    /**
     * Hides the base class field of the same name; onCreate sets both.
     */
    private Platform mPlatform;
    private AuthListener mAuthListener;
    /**
     * Scope string passed to both login calls.
     */
    private String mAuthScope = "all";
    private Tencent mTencent;

    @Override
    public void authorize(final Activity activity, final AuthListener listener) {
        mAuthListener = listener;

        if (isQqInstall(activity)) {
            mTencent.login(activity, mAuthScope, this);
        } else {
            mTencent.loginServerSide(activity, mAuthScope, this);
        }
    }

    private boolean isQqInstall(Context context) {
        // Chooses between login and loginServerSide in authorize.
        return mTencent.isSupportSSOLogin((Activity) context);
    }

    @Override
    public void onCreate(Context context, Platform platform) {
        super.onCreate(context, platform);
        mPlatform = platform;
        // The platform must be castable to QQ, whose AppId initializes the SDK instance; any other
        // Platform type throws ClassCastException here.
        mTencent = Tencent.createInstance(((QQ) mPlatform).AppId, context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the SDK route the result back to onComplete, onError or onCancel on this object.
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    @Override
    public void onComplete(Object jsonResponse) {
        // Callbacks that arrive before any authorize call have no listener and are dropped.
        if (mAuthListener != null) {
            mAuthListener.onComplete(mPlatform.getName(), 1, parseOauthData(jsonResponse));
        }
    }

    @Override
    public void onError(UiError uiError) {
        if (mAuthListener != null) {
            // Wraps QQ's own error code and message under code 30002.
            SocializeException t = new SocializeException(30002, uiError.errorCode, uiError.errorMessage);
            mAuthListener.onError(mPlatform.getName(), 3, t);
        }
    }

    @Override
    public void onCancel() {
        if (mAuthListener != null) {
            mAuthListener.onCancel(mPlatform.getName(), 2);
        }
    }

    /**
     * Never returns null: a null, blank or non-JSON input yields an empty map. Missing keys become
     * "" and a missing ret becomes "-1". openid is copied into both "openid" and "uid"; for
     * example {"openid":"X","ret":0} gives openid=X, uid=X, ret=0 and every other key "".
     */
    protected Map<String, String> parseOauthData(Object json) {
        Map<String, String> data = new HashMap<>();
        if (null != json) {
            String jsonString = json.toString().trim();
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject = null;
                try {
                    // A parse failure leaves jsonObject null, which skips all the puts below.
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null) {
                    data.put("auth_time", jsonObject.optString("auth_time", ""));
                    data.put("pay_token", jsonObject.optString("pay_token", ""));
                    data.put("pf", jsonObject.optString("pf", ""));
                    data.put("ret", String.valueOf(jsonObject.optInt("ret", -1)));
                    data.put("sendinstall", jsonObject.optString("sendinstall", ""));
                    data.put("page_type", jsonObject.optString("page_type", ""));
                    data.put("appid", jsonObject.optString("appid", ""));
                    data.put("openid", jsonObject.optString("openid", ""));
                    data.put("uid", jsonObject.optString("openid", ""));
                    data.put("expires_in", jsonObject.optString("expires_in", ""));
                    data.put("pfkey", jsonObject.optString("pfkey", ""));
                    data.put("access_token", jsonObject.optString("access_token", ""));
                }
            }
        }
        return data;
    }
}
