package com.qihoo.utils.net;

import org.json.JSONObject;

public class HttpUtils {

    /** True when the server's JSON reply is a well-formed answer: present and carrying its "errno" field. */
    public static boolean toDetectErrorsCode(JSONObject json) {
        return json != null && json.has("errno");
    }
}
