package com.qihoo.utils;

import android.content.Context;

/**
 * Vendor-OS install registry. This build knows no vendor OS: it answers as on a plain Android device,
 * where no app is installed through that registry.
 */
public class SafetyFieldUtils {

    public static boolean isInstallFor360OS(String packageName, Context context) {
        return false;
    }

    public static void refreshSafetyCacheStatus(Context context, String packageName) {
    }
}
