/*
 * Passes download status changes and package changes to the DownloadNotificationManager held by
 * DownloadManagerProxy. Each status change updates the summary notification for that record, and
 * package actions 1 and 2 rebuild it from the current store.
 */
package com.download.client;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.component.download.DownloadDataObserver;
import com.component.packages.PackageChangeListener;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.LogUtils;

public class DownloadNotificationObserver implements DownloadDataObserver, PackageChangeListener {

    private static final String TAG = "DownloadNotificationObserver";

    @Override
    public void onDownloadChange(QHDownloadResInfo downloadResInfo) {
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "resName:" + downloadResInfo.resName + " , packageName:" + downloadResInfo.resPackageName + " , status:" + downloadResInfo.mStatus);
        }
        // Read on each call, so it uses whichever manager the proxy holds at that moment.
        DownloadNotificationManager notificationManager = DownloadManagerProxy.getInstance().notificationManager;
        notificationManager.showStatusNotification(downloadResInfo);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPackageChanged(int action, Intent data, PackageInfo info, String pkgName) {
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "status:" + action + " ,pkgName:" + pkgName);
        }
        // Other actions leave the notification alone.
        switch (action) {
            case 1:
            case 2:
                DownloadManagerProxy.getInstance().notificationManager.cancelNotification();
                break;
            default:
        }
    }
}
