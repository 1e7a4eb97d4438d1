/*
 * Assertion helpers gated on AppEnv.isDebug. In debug builds a failed check throws a
 * RuntimeException, mostly after logging through LogUtils, except the two-argument safeCheck,
 * which only logs. Outside debug they do nothing except safeCheckCrash, which logs the error
 * instead of throwing. Thread checks compare ThreadUtils' current thread id with the main-thread
 * id or a supplied one.
 */
package com.qihoo.utils;

import com.qihoo.utils.thread.ThreadUtils;

public class PredicateUtils {

    /**
     * 安全检查时间消耗,可以在undebug模式下不运行真正检查
     */
    public static void safeCheckTimeUse(long startTime) {
        // Fails when more than 5,000 ms have passed, e.g. start 1,000 and now 6,001 gives 5,001
        // and throws; exactly 5,000 passes.
        if (AppEnv.isDebug && (TimeUtils.currentTimeMillis() - startTime) > 5 * 1000) {
            LogUtils.e("appstore error", "currentTimeMillis ", new RuntimeException());
            throw new RuntimeException("com.qihoo.appstore assert safeCheckTimeUse " + ThreadUtils.getThreadInfo());
        }
    }

    /**
     * 安全检查崩溃一致性,可以在undebug模式下不崩溃
     */
    public static void safeCheckCrash(String errorTag, String msg, Throwable t) {
        if (AppEnv.isDebug) {
            // Wraps t as the cause so its stack trace survives in the debug crash.
            throw new RuntimeException(errorTag + " " + msg, t);
        } else {
            LogUtils.e(errorTag, msg, t);
        }
    }

    /**
     * 安全检查,可以在undebug模式下不断言
     */
    public static void safeCheck(boolean condition) {
        if (AppEnv.isDebug && !condition) {
            LogUtils.e("appstore error", "safeCheck ", new RuntimeException());
            throw new RuntimeException("com.qihoo.appstore assert " + ThreadUtils.getThreadInfo());
        }
    }

    /**
     * 安全检查,可以在undebug模式下不断言
     */
    public static void safeCheck(boolean condition, String errorLog) {
        // Unlike the one-argument form, this never throws, so callers keep running even in debug.
        if (AppEnv.isDebug && !condition) {
            LogUtils.e("appstore error", "safeCheck ", new RuntimeException(errorLog));
        }
    }

    /**
     * UI线程检查
     */
    public static void safeCheckUIThread(String errorLog) {
        // Passes the main thread's id, so the check fails when called off the UI thread.
        safeCheckThread(ThreadUtils.getMainThreadId(), errorLog);
    }

    /**
     * 不能运行在UI线程检查
     */
    public static void safeCheckNotUIThread(String errorLog) {
        // Inverse of safeCheckUIThread: fails when the current thread is the main thread.
        if (AppEnv.isDebug && (ThreadUtils.getCurThreadId() == ThreadUtils.getMainThreadId())) {
            LogUtils.e("appstore error", "safeCheckNotUIThread ", new RuntimeException(errorLog));
            throw new RuntimeException("com.qihoo.appstore assert " + ThreadUtils.getThreadInfo() + " " + errorLog);
        }
    }
    
    /**
     * 函数在指定线程id运行
     */
    public static void safeCheckThread(long threadId, String errorLog) {
        if (AppEnv.isDebug && ThreadUtils.getCurThreadId() != threadId) {
            LogUtils.e("appstore error", "safeCheckThread ", new RuntimeException(errorLog));
            throw new RuntimeException("com.qihoo.appstore assert " + ThreadUtils.getThreadInfo() + " " + errorLog);
        }
    }
}
