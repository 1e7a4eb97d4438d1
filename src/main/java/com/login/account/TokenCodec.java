package com.login.account;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.component.login.UserLoginInfo;
import com.login.manager.UserLoginManager;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.QucRpc;
import com.qihoo360.accounts.api.auth.i.IQucRpcListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packs the Q and T login tokens into the one "qt" string the login manager stores
 * ({"q":..,"t":..}), and hands out the account SDK objects bound to the app's key.
 */
public class TokenCodec {

    public TokenCodec(Context context) {
    }

    /**
     * Always two entries, {q, t}; both "" for null, empty or unreadable input.
     */
    public static String[] splitQt(String qt) {
        String[] result = {"", ""};
        if (!TextUtils.isEmpty(qt)) {
            try {
                JSONObject json = new JSONObject(qt);
                result[0] = json.optString("q");
                result[1] = json.optString("t");
            } catch (JSONException e) {
                // not a joined qt: no tokens
            }
        }
        return result;
    }

    public String joinQt(String q, String t) {
        JSONObject json = new JSONObject();
        try {
            json.put("q", q == null ? "" : q);
            json.put("t", t == null ? "" : t);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static ClientAuthKey getAuthKey() {
        return ClientAuthKey.getInstance();
    }

    /** An RPC whose callbacks arrive on the main thread. */
    public QucRpc createRpc(Context context, IQucRpcListener listener) {
        return new QucRpc(context, getAuthKey(), Looper.getMainLooper(), listener);
    }

    /** The logged-in user's account with its Q and T, or null when logged out. */
    public QihooAccount getQihooAccount(Context context) {
        UserLoginInfo user = UserLoginManager.getInstance().getCurrentUser();
        if (user == null) {
            return null;
        }
        String[] qt = splitQt(user.qt);
        if (TextUtils.isEmpty(qt[0]) || TextUtils.isEmpty(qt[1])) {
            return null;
        }
        return new QihooAccount(user.userToken, user.qid, qt[0], qt[1]);
    }
}
