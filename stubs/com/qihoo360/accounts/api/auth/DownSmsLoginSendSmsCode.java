package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.accounts.api.AccountServer;
import com.qihoo360.accounts.api.auth.i.ILoginSendSmsListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.model.DownSmsResultInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the account SDK's SMS-login code sender (the account SDK is not available): the
 * in-process {@link AccountServer} issues the code; called back on the main thread.
 */
public class DownSmsLoginSendSmsCode {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ILoginSendSmsListener listener;

    public DownSmsLoginSendSmsCode(Context context, ClientAuthKey key, ILoginSendSmsListener listener) {
        this.listener = listener;
    }

    public void sendSmsCode(String account, String vt) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", account);
        params.put("vt", vt);
        final JSONObject body = AccountServer.get().call("sendSmsLoginCode", params, null).body;
        handler.post(new Runnable() {
            @Override
            public void run() {
                int errno = body.optInt("errno", -1);
                if (errno == 0) {
                    listener.onSendSmsCodeSuccess(new DownSmsResultInfo(body.optString("vt")), false);
                } else if (errno == AccountServer.ERRNO_NEED_CAPTCHA) {
                    listener.onLoginNeedCaptcha();
                } else {
                    listener.onSendSmsCodeError(QucRpc.ERROR_TYPE_SERVER, errno, body.optString("errmsg"));
                }
            }
        });
    }
}
