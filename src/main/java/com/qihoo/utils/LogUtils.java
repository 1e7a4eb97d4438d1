package com.qihoo.utils;

import android.util.Log;

import java.io.File;

/**
 * Logging gate of the app: logs go to logcat only while {@link AppEnv#isDebug} is set.
 */
public class LogUtils {

    private static final long START_TIME = System.currentTimeMillis();

    public static boolean isEnable() {
        return AppEnv.isDebug;
    }

    public static boolean getLogFlag() {
        return isEnable();
    }

    public static void v(String tag, String msg) {
        if (isEnable()) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isEnable()) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (isEnable()) {
            Log.d(tag, msg, t);
        }
    }

    public static void e(String tag, String msg) {
        if (isEnable()) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (isEnable()) {
            Log.e(tag, msg, t);
        }
    }

    /** Milliseconds since this process loaded the logger. */
    public static long getRunningTime() {
        return System.currentTimeMillis() - START_TIME;
    }

    /** The current call stack as text, headed by the given message. */
    public static String getStackTrace(String msg) {
        return Log.getStackTraceString(new Throwable(msg));
    }

    /** A writable directory for the app's log files: files/log of the app, else the temp directory. */
    public static String getLogPath() {
        android.content.Context context = ContextUtils.getApplicationContext();
        File dir = context != null ? new File(context.getFilesDir(), "log")
                : new File(System.getProperty("java.io.tmpdir"), "gamestore-log");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
