/*
 * Looks up this app's own PackageInfo through ApkUtils and reads its version name and code from
 * it, falling back to "" or 0 when it can't be found.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class DeviceUtils {

    /**
     * A null context gives null instead of throwing, and the getters turn that into their
     * defaults.
     */
    private static PackageInfo ownPackage(Context context) {
        return context == null ? null : ApkUtils.getInstalledApp(context, context.getPackageName());
    }

    /** This app's version name, "" when unknown. */
    public static String getVersionName(Context context) {
        PackageInfo info = ownPackage(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** This app's version code, 0 when unknown. */
    public static int getVersionCodeEx() {
        // Takes the application context from ContextUtils, so callers pass none.
        PackageInfo info = ownPackage(ContextUtils.getApplicationContext());
        return info == null ? 0 : info.versionCode;
    }
}
