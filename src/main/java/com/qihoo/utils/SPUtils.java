package com.qihoo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences by file name.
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

    /** A Boolean is kept as a boolean, anything else as its string. */
    public static void put(String file, Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context, file).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }
}
