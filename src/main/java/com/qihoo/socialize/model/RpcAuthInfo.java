package com.qihoo.socialize.model;

import com.qihoo360.accounts.api.auth.p.model.BaseUseInfo;
import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the account server's third-party login ("CommonAccount.oauthLogin"): errno, errmsg,
 * access_token (empty once the login is done) and the user.
 */
public class RpcAuthInfo extends RpcResponseInfo {

    private String accessToken;
    private BaseUseInfo baseUseInfo;

    /** False when the body is not a JSON object. */
    public boolean from(String body) {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            return false;
        }
        setReply(json, "user", null);
        accessToken = json.optString("access_token");
        JSONObject user = json.optJSONObject("user");
        if (user != null) {
            BaseUseInfo info = new BaseUseInfo();
            info.qid = user.optString("qid");
            info.username = user.optString("username");
            info.nickname = user.optString("nickname");
            info.loginemail = user.optString("loginemail");
            info.q = user.optString("q");
            info.t = user.optString("t");
            info.headFlag = user.optInt("head_flag");
            info.headPic = user.optString("head_pic");
            info.secemail = user.optString("secemail");
            JSONObject sec = user.optJSONObject("secmobile");
            if (sec != null) {
                info.secmobile.zone = sec.optString("zone");
                info.secmobile.number = sec.optString("number");
            }
            info.orgInfo = user;
            baseUseInfo = info;
        }
        return true;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The user of a finished login; null while the reply has none. */
    public BaseUseInfo getBaseUseInfo() {
        return baseUseInfo;
    }
}
