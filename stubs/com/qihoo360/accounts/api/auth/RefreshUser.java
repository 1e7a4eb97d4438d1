package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.accounts.api.AccountServer;
import com.qihoo360.accounts.api.auth.i.IRefreshListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the account SDK's token refresh (the account SDK is not available): the
 * in-process {@link AccountServer} swaps a valid Q/T for new ones (invalid ones -> onInvalidQT);
 * called back on the given looper.
 */
public class RefreshUser {

    private final Handler handler;
    private final IRefreshListener listener;

    public RefreshUser(Context context, ClientAuthKey key, Looper looper, IRefreshListener listener) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    public void refresh(final String u, String q, String t, String unused, String headType) {
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("Q", q);
        cookies.put("T", t);
        final JSONObject body = AccountServer.get().call("refreshUser", null, cookies).body;
        handler.post(new Runnable() {
            @Override
            public void run() {
                int errno = body.optInt("errno", -1);
                if (errno == 0) {
                    listener.onRefreshSuccess(UserTokenInfo.fromUser(u, body.optJSONObject("user")));
                } else if (errno == AccountServer.ERRNO_INVALID_QT) {
                    listener.onInvalidQT(body.optString("errmsg"));
                } else {
                    listener.onRefreshError(QucRpc.ERROR_TYPE_SERVER, errno, body.optString("errmsg"));
                }
            }
        });
    }
}
