/*
 * Finds the current process's name: from Application.getProcessName on Android P and later, else
 * by matching this pid among the running app processes, else the package name.
 */
package com.qihoo.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

public class ProcessUtils {

    /** Name of this process, e.g. the package name, or package + ":download". */
    public static String getCurrentProcessName() {
        String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null;
        // An empty name is treated like a missing one, so the older lookups run.
        if (name == null || name.isEmpty()) {
            Context context = ContextUtils.getApplicationContext();
            ActivityManager am = context == null ? null
                    : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        name = info.processName;
                    }
                }
            }
            // The package name is the last resort, so with no application context the result can
            // still be null.
            if (name == null && context != null) {
                name = context.getPackageName();
            }
        }
        return name;
    }
}
