/*
 * Puts string, int and long values into a JSONObject without a checked exception. A JSONException
 * is instead logged through LogUtils with the method name and key.
 */
package com.qihoo.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static void putStringJo(JSONObject jo, String key, String value) {
        try {
            // With org.json, a null value removes the key rather than failing.
            jo.put(key, value);
        } catch (JSONException e) {
            LogUtils.e("JsonHelper", "putStringJo " + key, e);
        }
    }

    public static void putIntJo(JSONObject jo, String key, int value) {
        try {
            jo.put(key, value);
        } catch (JSONException e) {
            LogUtils.e("JsonHelper", "putIntJo " + key, e);
        }
    }

    public static void putLongJo(JSONObject jo, String key, long value) {
        try {
            jo.put(key, value);
        } catch (JSONException e) {
            LogUtils.e("JsonHelper", "putLongJo " + key, e);
        }
    }
}
