package com.qihoo.utils;

import android.os.Handler;

/**
 * The app's environment, set by the Application at start.
 */
public class AppEnv {

    public static String packageName;

    public static Handler mainHandler;

    public static boolean isDebug;
}
