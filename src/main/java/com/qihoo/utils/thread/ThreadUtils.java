/*
 * Helpers for reaching the UI thread and for describing the current thread. UI work goes through
 * AppEnv.mainHandler when it is set, otherwise through a new Handler on the main looper.
 */
package com.qihoo.utils.thread;

import android.os.Looper;

import com.qihoo.utils.AppEnv;

import android.os.Handler;

public class ThreadUtils {

    private static Handler getMainHandler() {
        return AppEnv.mainHandler != null ? AppEnv.mainHandler : new Handler(Looper.getMainLooper());
    }

    /** Runs inline when already on the UI thread, else posts to it. */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells which thread this is: a background thread without a looper has a
        // null myLooper, which never equals the main looper, so its runnable is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    /** Posts to the UI thread. */
    public static void postRunnable(Runnable runnable) {
        // Posts even from the UI thread, so the runnable runs only after the current message is
        // done.
        getMainHandler().post(runnable);
    }

    public static long getMainThreadId() {
        return Looper.getMainLooper().getThread().getId();
    }

    public static long getCurThreadId() {
        return Thread.currentThread().getId();
    }

    public static String getCurThreadName() {
        return Thread.currentThread().getName();
    }

    public static String getThreadInfo() {
        Thread t = Thread.currentThread();
        return "thread " + t.getId() + " " + t.getName() + " (main " + getMainThreadId() + ")";
    }
}
