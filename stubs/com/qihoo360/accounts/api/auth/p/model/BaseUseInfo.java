package com.qihoo360.accounts.api.auth.p.model;

import org.json.JSONObject;

/**
 * Stand-in for the account SDK's basic user info (the account SDK is not available).
 */
public class BaseUseInfo {

    /** The bound phone: country zone and number. */
    public static class SecMobile {
        public String zone = "";
        public String number = "";
    }

    public String nickname;
    public String username;
    public String qid;
    public String loginemail;
    public String q;
    public String t;
    public String headPic;
    public String secemail;
    public int headFlag;
    public JSONObject orgInfo;
    public SecMobile secmobile = new SecMobile();
}
