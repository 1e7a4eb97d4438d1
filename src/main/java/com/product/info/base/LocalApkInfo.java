/*
 * Holds an installed package's info, its system flag and its display label, filled from a
 * PackageInfo and updated by merging a later copy.
 */
package com.product.info.base;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.qihoo.utils.ApkUtils;
import com.qihoo.utils.ContextUtils;

/**
 * An installed app as the inventory keeps it, keyed by its package name.
 */
public class LocalApkInfo {
    public PackageInfo packageInfo;
    public boolean systemApp;
    public boolean showAsSystem;
    public String appName;
    public String label;
    public String iconUrl;

    public String getKey() {
        return packageInfo == null ? null : packageInfo.packageName;
    }

    public void initFromPackageInfo(PackageInfo info) {
        packageInfo = info;
        systemApp = ApkUtils.isSystemApp(info.applicationInfo);
        // Starts equal to systemApp.
        showAsSystem = systemApp;
        if (info.applicationInfo != null) {
            PackageManager pm = ContextUtils.getApplicationContext().getPackageManager();
            CharSequence name = info.applicationInfo.loadLabel(pm);
            // Falls back to the package name when there is no label, and appName then copies
            // whichever was chosen.
            label = name == null ? info.packageName : name.toString();
        } else {
            label = info.packageName;
        }
        appName = label;
    }

    /** Takes the package info, label and name that other holds: the later load wins. */
    public void merge(LocalApkInfo other) {
        // Null fields of other never overwrite this one's. systemApp, showAsSystem and iconUrl are
        // not merged, and other must not be null.
        if (other.packageInfo != null) {
            packageInfo = other.packageInfo;
        }
        if (other.label != null) {
            label = other.label;
        }
        if (other.appName != null) {
            appName = other.appName;
        }
    }
}
