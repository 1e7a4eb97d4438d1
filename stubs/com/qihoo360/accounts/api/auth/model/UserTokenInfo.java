package com.qihoo360.accounts.api.auth.model;

import org.json.JSONObject;

/**
 * Stand-in for the account SDK's UserTokenInfo (the account SDK is not available): a signed-in
 * user with the Q and T tokens.
 */
public class UserTokenInfo {
    public String u;
    public String qid;
    public String q;
    public String t;
    public String mUsername;
    public String mLoginEmail;
    public String mNickname;
    public String mAvatorUrl;
    public boolean mAvatorFlag;
    public String mPlantformName;
    public String mSecPhoneZone;
    public String mSecPhoneNumber;
    public String mSecEmail;
    public JSONObject orgInfo;

    /** Fills the fields from a user object of the account server. */
    public static UserTokenInfo fromUser(String u, JSONObject user) {
        UserTokenInfo info = new UserTokenInfo();
        info.u = u;
        info.qid = user.optString("qid");
        info.q = user.optString("q");
        info.t = user.optString("t");
        info.mUsername = user.optString("username");
        info.mLoginEmail = user.optString("loginemail");
        info.mNickname = user.optString("nickname");
        info.mAvatorUrl = user.optString("head_pic");
        info.mAvatorFlag = user.optInt("head_flag") != 0;
        JSONObject sec = user.optJSONObject("secmobile");
        if (sec != null) {
            info.mSecPhoneZone = sec.optString("zone");
            info.mSecPhoneNumber = sec.optString("number");
        }
        info.mSecEmail = user.optString("secemail");
        info.orgInfo = user;
        return info;
    }

    @Override
    public String toString() {
        return "UserTokenInfo{u=" + u + ", qid=" + qid + ", username=" + mUsername + ", nickname=" + mNickname
                + ", platform=" + mPlantformName + "}";
    }
}
