/*
 * Reads and writes strings in the private "user_login" preferences file through any context.
 */
package com.login.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login preferences (one SharedPreferences file).
 */
class PreferenceStore {

    private static final String FILE = "user_login";

    /**
     * Looked up on each call; the framework caches the instance per file name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** null when the key was never written. */
    static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    static void putString(Context context, String key, String value) {
        // apply writes to disk asynchronously, but the next read sees the new value at once.
        prefs(context).edit().putString(key, value).apply();
    }
}
