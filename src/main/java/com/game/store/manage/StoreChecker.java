package com.game.store.manage;

import com.component.factory.ComponentFactory;

/**
 * Whether the store opens a package instead of downloading it: it is installed at versionCode or
 * newer (ignoreInstalled makes nothing count as installed).
 */
public class StoreChecker {
    public static boolean isManagedByStore(String packageName, int versionCode, boolean ignoreInstalled) {
        return !ignoreInstalled && ComponentFactory.packageHelper.isInstalled(packageName)
                && ComponentFactory.packageHelper.getPackageInfo(packageName).versionCode >= versionCode;
    }
}
