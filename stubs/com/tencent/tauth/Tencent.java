package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Tencent QQ SDK (the QQ sign-in service is not rebuilt). A login request is
 * answered by the stand-in itself, as the QQ app or page would after the user's choice: a request
 * with a scope is authorized (ret 0, this app's openid for the device's QQ user and a fresh access
 * token), one without a scope is cancelled. Answers come on the main thread.
 */
public class Tencent {

    static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String OPEN_ID = hex(16);

    private final String appId;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /** True when the QQ app is installed. */
    public boolean isSupportSSOLogin(Activity activity) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        answer(scope, listener, "openmobile_android");
    }

    public void loginServerSide(Activity activity, String scope, IUiListener listener) {
        answer(scope, listener, "openmobile_web");
    }

    /** The stand-in answers without an activity result, so there is nothing to hand on. */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    }

    private void answer(final String scope, final IUiListener listener, final String pf) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(scope)) {
                    listener.onCancel();
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", 0).put("openid", OPEN_ID).put("access_token", hex(16))
                            .put("expires_in", "7776000").put("pf", pf).put("appid", appId)
                            .put("auth_time", String.valueOf(System.currentTimeMillis()));
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                    return;
                }
                listener.onComplete(json);
            }
        });
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
