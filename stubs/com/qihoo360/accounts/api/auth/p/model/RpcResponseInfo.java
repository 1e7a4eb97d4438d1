package com.qihoo360.accounts.api.auth.p.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the account SDK's RPC reply (the account SDK is not available): errno, errmsg,
 * the value under the requested data key, and the cookies the reply set.
 */
public class RpcResponseInfo {
    public int errno;
    public String errmsg;
    protected String mString;
    protected JSONObject mJsonObject;
    protected Map<String, String> mCookies = new HashMap<String, String>();

    /** The value under the data key as text (or the whole reply when no key was asked). */
    public String getString() {
        return mString;
    }

    /** The object under the data key (or the whole reply when no key was asked); null if none. */
    public JSONObject getJsonObject() {
        return mJsonObject;
    }

    public Map<String, String> getCookies() {
        return mCookies;
    }

    /** Reads errno and errmsg of a reply body. */
    public void setReply(JSONObject body, String dataKey, Map<String, String> cookies) {
        errno = body.optInt("errno", -1);
        errmsg = body.optString("errmsg");
        mString = dataKey == null ? body.toString() : body.optString(dataKey);
        mJsonObject = dataKey == null ? body : body.optJSONObject(dataKey);
        if (cookies != null) {
            mCookies.putAll(cookies);
        }
    }

    @Override
    public String toString() {
        return "RpcResponseInfo{errno=" + errno + ", errmsg=" + errmsg + ", data=" + mString + "}";
    }
}
