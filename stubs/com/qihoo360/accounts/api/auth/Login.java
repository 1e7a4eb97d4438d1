package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.accounts.api.AccountServer;
import com.qihoo360.accounts.api.auth.i.ILoginListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the account SDK's login (the account SDK is not available): an SMS-code login
 * against the in-process {@link AccountServer}, called back on the given looper.
 */
public class Login {

    private final Handler handler;
    private final ILoginListener listener;

    public Login(Context context, ClientAuthKey key, Looper looper, ILoginListener listener) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    public void loginBySmsCode(final String account, String smsCode, String captchaId, String captcha) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("smscode", smsCode);
        params.put("sc", captchaId);
        params.put("captcha", captcha);
        final JSONObject body = AccountServer.get().call("loginBySmsCode", params, null).body;
        handler.post(new Runnable() {
            @Override
            public void run() {
                int errno = body.optInt("errno", -1);
                if (errno == 0) {
                    listener.onLoginSuccess(UserTokenInfo.fromUser(account, body.optJSONObject("user")));
                } else if (errno == AccountServer.ERRNO_NEED_CAPTCHA) {
                    listener.onLoginNeedCaptcha();
                } else if (errno == AccountServer.ERRNO_WRONG_CAPTCHA) {
                    listener.onLoginWrongCaptcha();
                } else {
                    listener.onLoginError(QucRpc.ERROR_TYPE_SERVER, errno, body.optString("errmsg"), body);
                }
            }
        });
    }
}
