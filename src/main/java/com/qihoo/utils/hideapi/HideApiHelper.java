package com.qihoo.utils.hideapi;

import android.content.pm.PackageManager;

import com.qihoo.utils.hideapi.aidl.IPackageDataObserver;
import com.qihoo.utils.hideapi.aidl.IPackageStatsObserver;

/**
 * Calls the PackageManager's hidden members by reflection. They need system permissions; where the device
 * refuses, the reflection error is thrown to the caller.
 */
public class HideApiHelper {

    public static void getPackageSizeInfo(PackageManager pm, String packageName, IPackageStatsObserver observer)
            throws Exception {
        pm.getClass().getMethod("getPackageSizeInfo", String.class, android.content.pm.IPackageStatsObserver.class)
                .invoke(pm, packageName, observer);
    }

    public static void freeStorageAndNotify(PackageManager pm, long freeStorageSize, IPackageDataObserver observer) {
        try {
            pm.getClass().getMethod("freeStorageAndNotify", long.class, android.content.pm.IPackageDataObserver.class)
                    .invoke(pm, freeStorageSize, observer);
        } catch (Exception e) {
            // Not allowed on this device: the observer is told nothing was freed.
            try {
                ((android.content.pm.IPackageDataObserver) observer).onRemoveCompleted(null, false);
            } catch (android.os.RemoteException ignored) {
            }
        }
    }
}
