package com.component.m;

import android.content.Intent;
import android.content.pm.PackageInfo;

/**
 * Observer of the installed-app inventory: loaded, uninstall data loaded, and package changes
 * (1 added, 2 replaced, 3 removed).
 */
public interface PackageObserver {
    void onDataLoaded();

    void onUninstallDataLoaded();

    void onPackageChanged(int type, Intent intent, PackageInfo packageInfo, String packageName);
}
