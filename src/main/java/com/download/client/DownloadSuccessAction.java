/*
 * Handles a finished download as an IDownloadSuccessAction. onDownloadSuccess first refreshes
 * package fields from the downloaded APK, for source_pctask records of resType 1 and for resType 8
 * records, and saves them to DownloadResDB. Then, for resType 1 records only, it decides whether
 * to install. Installing goes through ComponentFactory.apkInstaller after a disk check, and a
 * failing check shows a toast instead.
 */
package com.download.client;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.android.downloader.R;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.downloadmanager.CheckDownloadCondition;
import com.qihoo.downloadmanager.DownloadResDB;
import com.qihoo.downloadservice.IDownloadSuccessAction;
import com.qihoo.utils.ApkUtils;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.PredicateUtils;
import com.qihoo.utils.ToastUtil;

public class DownloadSuccessAction implements IDownloadSuccessAction {
    private static final String TAG = "DownloadSuccessAction";

    @Override
    public void onDownloadSuccess(QHDownloadResInfo info) {
        if (info.resType == 1) {
            // For "source_pctask" downloads, package fields are filled or refreshed from the APK
            // file and stored.
            if (!TextUtils.isEmpty(info.downloadFrom)
                    && info.downloadFrom.equalsIgnoreCase("source_pctask")) {
                // A missing file or an APK whose package info cannot be read leaves the record
                // unchanged and unsaved.
                if (FileUtils.pathFileExist(info.savePath)) {
                    PackageInfo packageInfo = ApkUtils.getApkFilePackageInfo(info.savePath);
                    if (packageInfo != null) {
                        info.resPackageName = packageInfo.packageName;
                        info.versionCode = packageInfo.versionCode;
                        info.versionName = packageInfo.versionName;
                        DownloadResDB.getInstance().updateDownloadInfo(info);
                    }
                }
            }
        } else if (info.resType == 8) {
            // Here resName also comes from the APK label, and the record is saved only when the
            // package info could be read.
            PackageInfo packageInfo = ApkUtils.getApkFilePackageInfo(info.savePath);
            if (packageInfo != null) {
                info.resPackageName = packageInfo.packageName;
                info.versionCode = packageInfo.versionCode;
                info.versionName = packageInfo.versionName;
                info.resName = ApkUtils.getApkFileLable(ContextUtils.getApplicationContext(),
                        info.savePath);
                // The stored size becomes the byte count actually downloaded.
                info.mResSize = info.mTotalBytes;
                DownloadResDB.getInstance().updateDownloadInfo(info);
            }
        }

        // Only resType 1 records are considered for installing, so a resType 8 record is never
        // installed here even after its APK was read.
        if (info.resType == 1) {
            // For a group record, autoInstall is not consulted: it installs whenever savePath
            // exists and ends with ".apk".
            if (info.isGroupDownload()) {
                if (!TextUtils.isEmpty(info.savePath) && FileUtils.pathFileExist(info.savePath)
                        && info.savePath.endsWith(".apk")) {
                    installApk(info);
                }
            } else if (info.autoInstall != 0 && com.component.factory.ComponentFactory.installSettings.autoInstallEnabled) {
                if (com.component.factory.ComponentFactory.apkInstaller.canInstall()) {
                    installApk(info);
                }
            } else if (info.isDiffUpdate()) {
                installApk(info);
            }
        }
    }

    private static void installApk(QHDownloadResInfo info) {
        PredicateUtils.safeCheck(info != null);
        if (info == null) {
            return;
        }

        LogUtils.d(TAG, "doApkInstall " + info.resName
                + " onlySilentInstall: " + (info.onlySilentInstall) + " "
                        + "isUpdateSilentTask: " + (info.isUpdateSilentTask) + " "
                + info.savePath);

        // checkDisk is given the path and the expected size. A result of 0 installs, and any other
        // result shows the download_dlg_tip_no_disk message and does not install.
        if (CheckDownloadCondition.checkDisk(info.savePath, info.mResSize) == 0) {
            com.component.factory.ComponentFactory.apkInstaller.install(info);
        } else {
            ToastUtil.showShort(ContextUtils.getApplicationContext(), ContextUtils
                    .getApplicationContext().getString(R.string.download_dlg_tip_no_disk));
        }

    }
}
