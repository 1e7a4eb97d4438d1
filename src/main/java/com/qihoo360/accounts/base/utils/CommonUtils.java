/*
 * Builds a key once per process and caches it in sKey. The key is a decoded embedded prefix
 * followed by 12 characters of an MD5 hash of a decoded constant joined with the app's uid.
 * decodeKey unwraps each embedded constant.
 */
package com.qihoo360.accounts.base.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

public class CommonUtils {
    private static String DEFAULT_KEY = "dmRKe0FbcmpjLEZYSEEyeGRtUktlMEZiY21wakxFWllTRUV5ZUdOdmJuUmxiblE2THk5emJYTXZkRVUwWG05TGN6bEJXVE5XZVhFamF0RTReb0tzOUFZM1Z5cSNp";
    private static String DEFUALT_OTHER = "ZjM0WFprUlZVd1dHMDVUR283VzR4VW82MXhWZFBMcHlHfXY2Ry9mQTM4";
    private static String RANDOM_STRING = "ZjM0WFprUlZVd1dHMDVUR081ZmE0eGJPVW82MXhWZFBMcHlHfXY2Ry9mQTM4";
    public static String sKey = "";

    // Base64-decodes the fragment and strips 16 padding characters from each end
    public static String decodeKey(String keyFrag){
        String key = "";
        if(!TextUtils.isEmpty(keyFrag)){
            try{
                key = new String(Base64.decode(keyFrag, 2), "UTF-8");
                // The decoded text must be at least 32 characters long, or substring throws; this
                // catch does not handle that.
                key = key.substring(16, key.length() - 16);
            }catch(UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
        return key;
    }

    public final static void buildKey(Context context){
        // Only the first call with an empty sKey computes the key, so later calls ignore their
        // context.
        if(TextUtils.isEmpty(sKey)){
            final String defaultKey = decodeKey(DEFAULT_KEY);
            final String uid = decodeKey(RANDOM_STRING) + context.getApplicationInfo().uid;
            final String md5 = MD5Util.getMD5code(uid);
            String md5Key;
            // substring(2, 14) takes the 12 characters at indices 2 through 13, which needs at
            // least 14 characters.
            if(md5.length() >= 14){
                md5Key = md5.substring(2, 14);
            }else{
                md5Key = decodeKey(DEFUALT_OTHER);
            }
            sKey = defaultKey + md5Key;
        }
    }
}
