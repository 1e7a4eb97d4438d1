package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.qihoo360.accounts.api.AccountServer;
import com.qihoo360.accounts.api.auth.i.ICaptchaListener;
import com.qihoo360.accounts.api.auth.model.CaptchaData;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;

import org.json.JSONObject;

/**
 * Stand-in for the account SDK's captcha fetch (the account SDK is not available): a new image
 * and its id from the in-process {@link AccountServer}, called back on the given looper.
 */
public class Captcha {

    private final Handler handler;
    private final ICaptchaListener listener;

    public Captcha(Context context, ClientAuthKey key, Looper looper, ICaptchaListener listener) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    public void getCaptcha() {
        final JSONObject body = AccountServer.get().call("getCaptcha", null, null).body;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (body.optInt("errno", -1) != 0) {
                    listener.onCaptchaError(body.optInt("errno", -1));
                    return;
                }
                CaptchaData data = new CaptchaData();
                data.sc = body.optString("sc");
                data.bytes = Base64.decode(body.optString("image"), Base64.NO_WRAP);
                listener.onCaptchaSuccess(data);
            }
        });
    }
}
