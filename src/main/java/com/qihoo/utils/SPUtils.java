package com.qihoo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences by file name; values keep their type (String, Integer, Boolean, Float, Long, Set).
 */
public class SPUtils {

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static Map<String, ?> getAll(Context context, String file) {
        return prefs(context, file).getAll();
    }

    /** The stored value, or def when the key is absent. */
    public static Object get(String file, Context context, String key, Object def) {
        Object value = prefs(context, file).getAll().get(key);
        return value == null ? def : value;
    }

    @SuppressWarnings("unchecked")
    public static void put(String file, Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context, file).edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }
}
