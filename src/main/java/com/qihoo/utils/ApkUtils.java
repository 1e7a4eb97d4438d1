/*
 * Answers questions about installed packages and APK files through the PackageManager. It covers
 * lookups by package name, version checks and system-app checks, and reads package info and labels
 * from APK files on disk. The two-argument getInstalledApp, and every check built on it, turns a
 * null input, a missing package or a runtime failure into null, so callers test for null rather
 * than catch. APK files are read with getPackageArchiveInfo from the application context's
 * PackageManager.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class ApkUtils {

    /** Install states, the same values as InstallStateUtils.STATE_NONE / STATE_INSTALLED / STATE_UPDATABLE. */
    private static final int STATE_NONE = 0;
    private static final int STATE_INSTALLED = 1;
    private static final int STATE_UPDATABLE = -1;

    public static PackageInfo getInstalledApp(Context context, String packageName) {
        // Flags 0 asks for the basic package info only, which is enough for the version code and
        // name.
        return getInstalledApp(context, packageName, 0);
    }

    public static PackageInfo getInstalledApp(Context context, String packageName, int flags) {
        if (context == null || packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static List<PackageInfo> getInstalledApps(Context context) {
        // A null context throws here, since there is no guard as in getInstalledApp.
        return context.getPackageManager().getInstalledPackages(0);
    }

    public static boolean isApkInstalled(Context context, String packageName) {
        return getInstalledApp(context, packageName) != null;
    }

    /** Installed at this version code or a newer one. */
    public static boolean isApkInstalledEx(Context context, String packageName, int versionCode) {
        PackageInfo info = getInstalledApp(context, packageName);
        // Example: with 120 installed, asking for 100 gives true and asking for 130 gives false; a
        // missing package gives false.
        return info != null && info.versionCode >= versionCode;
    }

    public static boolean isSystemApp(ApplicationInfo info) {
        // Tests the FLAG_SYSTEM bit; a null info counts as not a system app.
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isVerValid(int versionCode) {
        // Only strictly positive codes count, so 0 and negatives are invalid.
        return versionCode > 0;
    }

    /** The version code read again from the installed APK file, else the one the package info holds. */
    public static int getApkVersionCode(PackageInfo info, int flags, PackageManager pm) {
        // Without a recorded source path there is no file to reread, so the stored version code is
        // returned.
        if (info.applicationInfo != null && info.applicationInfo.sourceDir != null) {
            if (pm == null) {
                // A null pm falls back to the application context's PackageManager.
                pm = ContextUtils.getApplicationContext().getPackageManager();
            }
            PackageInfo fromFile = pm.getPackageArchiveInfo(info.applicationInfo.sourceDir, flags);
            if (fromFile != null) {
                return fromFile.versionCode;
            }
        }
        return info.versionCode;
    }

    public static PackageInfo getApkFilePackageInfo(String apkPath) {
        if (apkPath == null) {
            return null;
        }
        PackageManager pm = ContextUtils.getApplicationContext().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info != null && info.applicationInfo != null) {
            // getPackageArchiveInfo leaves the source paths unset; pointing both at the APK lets
            // loadLabel in getApkFileLable read resources from that file.
            info.applicationInfo.sourceDir = apkPath;
            info.applicationInfo.publicSourceDir = apkPath;
        }
        return info;
    }

    /** The app label of an APK file, or null. */
    public static String getApkFileLable(Context context, String apkPath) {
        PackageInfo info = getApkFilePackageInfo(apkPath);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        CharSequence label = info.applicationInfo.loadLabel(context.getPackageManager());
        return label == null ? null : label.toString();
    }

    /** STATE_NONE when not installed, STATE_INSTALLED at this version or newer, else STATE_UPDATABLE. */
    public static int getInstallState(PackageInfo installed, int versionCode, boolean includeInQueue) {
        if (installed == null) {
            return STATE_NONE;
        }
        // Example: with 5 installed, asking for 5 gives STATE_INSTALLED and asking for 6 gives
        // STATE_UPDATABLE.
        return installed.versionCode >= versionCode ? STATE_INSTALLED : STATE_UPDATABLE;
    }
}
