package com.download.client;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.ApkUtils;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.net.NetUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works out notification state from DownloadInfoManager's records, so its methods must run on the
 * UI thread that manager checks for.
 */
public class DownloadNotificationManager implements DownloadStatusDispatcher.BatchDownloadCallback {

    private static final String TAG = "DownloadNotificationManager";

    private final String packageName;
    private final NotificationManager notificationManager;
    public static final String NOTIFY_ACTION = "com.qihoo.appstore.notify_download_list";
    private String uniqueKey;

    public DownloadNotificationManager() {
        packageName = AppEnv.packageName;
        notificationManager = (NotificationManager) ContextUtils.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showStatusNotification(QHDownloadResInfo downloadResInfo) {
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "status:" + downloadResInfo.mStatus + ",pkg:" + downloadResInfo.resPackageName + " ,resName:" + downloadResInfo.resName);
        }
        if (isHidden(downloadResInfo)) {
            return;
        }
        // The first matching branch wins. A downloading status counts only while the network is
        // connected; otherwise the record is checked against the paused and later branches.
        if (DownloadConsts.isStatusDownloading(downloadResInfo.mStatus) && NetUtils.isNetworkConnected()) {

            showDownloadingNotification(downloadResInfo.resName);

        } else if (DownloadConsts.isPausingOrPaused(downloadResInfo.mStatus) || isPaused(downloadResInfo)) {

            showPausedNotification(downloadResInfo.resName);

        } else if (DownloadConsts.isDownloadError(downloadResInfo.mStatus)) {

            showErrorNotification(downloadResInfo.resName);

        } else if (DownloadConsts.isStatusSuccess(downloadResInfo.mStatus)) {

            showSuccessNotification(downloadResInfo.resName);

        } else if (DownloadConsts.isStatusCancel(downloadResInfo.mStatus)) {
            //任务删除
            cancelNotification();
        }
    }

    public void cancelNotification() {
        try {
            // Cancels notification 10008; a SecurityException is only logged.
            notificationManager.cancel(10008);
        } catch (SecurityException e) {
            if (LogUtils.isEnable()) {
                e.printStackTrace();
            }
        }
        // After cancelling, the summary is shown again in priority order: downloading, paused,
        // error, success. Each getter is called twice, so each check scans all records twice.
        if (getDownloadingNames() != null && getDownloadingNames().size() > 0) {

            showDownloadingNotification((String) null);

        } else if (getPausedNames() != null && getPausedNames().size() > 0) {

            showPausedNotification((String) null);

        } else if (getErrorNames() != null && getErrorNames().size() > 0) {

            showErrorNotification((String) null);

        } else if (getSuccessNames() != null && getSuccessNames().size() > 0) {

            showSuccessNotification((String) null);
        }
    }

    @Override
    public void onInfoUpdated(QHDownloadResInfo info) {
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "status:" + info.mStatus + ",pkg:" + info.resPackageName + " ,resName:" + info.resName);
        }
        List<QHDownloadResInfo> infos = new ArrayList<QHDownloadResInfo>();
        // A single update is handled as a batch of one.
        infos.add(info);
        onBatchQueued(infos);
    }

    @Override
    public void onBatchQueued(List<QHDownloadResInfo> infos) {
        // Null or empty batches are ignored, as are null or hidden entries inside a batch.
        if (infos == null || infos.size() == 0) {
            return;
        }
        List<QHDownloadResInfo> showDownloadInfos = new ArrayList<QHDownloadResInfo>();
        for (QHDownloadResInfo info : infos) {
            if (info == null)
                continue;
            if (LogUtils.isEnable()) {
                LogUtils.d(TAG, "all  status:" + info.mStatus + ",pkg:" + info.resPackageName + " ,resName:" + info.resName);
            }
            if (isHidden(info)) {
                continue;
            } else {
                if (LogUtils.isEnable()) {
                    LogUtils.d(TAG, "show notify status:" + info.mStatus + ",pkg:" + info.resPackageName + " ,resName:" + info.resName);
                }
            }
            showDownloadInfos.add(info);
        }
        showDownloadInfos.size();
    }

    private void showDownloadingNotification(String resName) {
    }

    private void showErrorNotification(String resName) {
        getErrorNames();
    }

    private void showPausedNotification(String resName) {
    }

    private void showSuccessNotification(String resName) {
        getSuccessNames();
    }

    private void updateUniqueKey(int key, String downloadingNames, String pausedNames, int errorCount, String successNames) {
        // errorCount and key are not part of the key. An empty or unchanged key keeps the old
        // value.
        String newUniqueKey = downloadingNames + pausedNames + successNames;

        if (TextUtils.isEmpty(newUniqueKey) || newUniqueKey.equals(uniqueKey)) {
            if (LogUtils.isEnable()) {
                LogUtils.d(TAG, "newUniqueKey:" + newUniqueKey + " , oldUniqueKey:" + uniqueKey);
            }
        } else {
            uniqueKey = newUniqueKey;
        }
    }

    private String formatTimestamp() {
        long mNow = System.currentTimeMillis();
        SimpleDateFormat sdf;
        // "HH:mm" for times today, otherwise "yy-MM-dd", in the default locale.
        if (DateUtils.isToday(mNow)) {
            sdf = new SimpleDateFormat("HH:mm");
        } else {
            sdf = new SimpleDateFormat("yy-MM-dd");
        }
        return sdf.format(new Date(mNow));
    }

    private List<String> getAllNames() {
        return collectNames(true, false, false, false, false);
    }

    private List<String> getDownloadingNames() {
        return collectNames(false, true, false, false, false);
    }

    private List<String> getPausedNames() {
        return collectNames(false, false, true, false, false);
    }

    private List<String> getErrorNames() {
        return collectNames(false, false, false, true, false);
    }

    private List<String> getSuccessNames() {
        return collectNames(false, false, false, false, true);
    }

    /**
     * Categories are checked in the order downloading, paused, error, success, so a record counts
     * at most once per call.
     */
    private List<String> collectNames(boolean all, boolean downloading,
                                      boolean paused, boolean error, boolean success) {
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "downloading:" + downloading + " ,pause:" + paused + " ,error:" + error + " ,success:" + success);
        }
        List<String> nameList = new ArrayList<String>();
        Map<String, QHDownloadResInfo> downloadInfos = DownloadInfoManager.getInstance().getAllDownloadInfos();
        if (downloadInfos == null || downloadInfos.size() == 0) {
            return nameList;
        }
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "maps size:" + downloadInfos.size());
        }
        Set<Map.Entry<String, QHDownloadResInfo>> set = downloadInfos.entrySet();
        for (Iterator<Map.Entry<String, QHDownloadResInfo>> iterator = set
                .iterator(); iterator.hasNext(); ) {
            Map.Entry<String, QHDownloadResInfo> mapEntry = (Map.Entry<String, QHDownloadResInfo>) iterator
                    .next();
            QHDownloadResInfo downloadInfo = mapEntry.getValue();

            if (isHidden(downloadInfo)) {
                if (downloadInfo != null) {
                    if (LogUtils.isEnable()) {
                        LogUtils.d(TAG, "noShowNotification, resName:" + downloadInfo.resName + " , packageName:" + downloadInfo.resPackageName + " , status:" + downloadInfo.mStatus);
                    }
                }
                continue;
            }
            if (LogUtils.isEnable()) {
                LogUtils.d(TAG, "resName:" + downloadInfo.resName + " , packageName:" + downloadInfo.resPackageName + " , status:" + downloadInfo.mStatus);
            }

            if (downloading
                    && DownloadConsts.isStatusDownloading(downloadInfo.mStatus)) {
                if (LogUtils.isEnable()) {
                    LogUtils.d(TAG, "downloading resName:" + downloadInfo.resName + " , packageName:" + downloadInfo.resPackageName + " , status:" + downloadInfo.mStatus);
                }
                nameList.add(downloadInfo.resName);

            } else if (paused
                    && (DownloadConsts.isPausingOrPaused(downloadInfo.mStatus) || isPaused(downloadInfo))) {
                if (LogUtils.isEnable()) {
                    LogUtils.d(TAG, "pause resName:" + downloadInfo.resName + " , packageName:" + downloadInfo.resPackageName + " , status:" + downloadInfo.mStatus);
                }
                nameList.add(downloadInfo.resName);

            } else if (error
                    && DownloadConsts.isDownloadError(downloadInfo.mStatus)) {
                if (LogUtils.isEnable()) {
                    LogUtils.d(TAG, "error resName:" + downloadInfo.resName + " , packageName:" + downloadInfo.resPackageName + " , status:" + downloadInfo.mStatus);
                }
                nameList.add(downloadInfo.resName);

            } else if (success
                    && DownloadConsts.isStatusSuccess(downloadInfo.mStatus)
                    && !ApkUtils.isApkInstalled(ContextUtils.getApplicationContext(), downloadInfo.resPackageName)
                    && FileUtils.pathFileExist(downloadInfo.savePath)) {
                if (LogUtils.isEnable()) {
                    LogUtils.d(TAG, "success resName:" + downloadInfo.resName + " , packageName:" + downloadInfo.resPackageName + " , status:" + downloadInfo.mStatus);
                }
                nameList.add(downloadInfo.resName);

            }
        }
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "count:" + nameList.size());
        }
        return nameList;
    }

    //ignore hide record
    private boolean isHidden(QHDownloadResInfo downloadResInfo) {
        // Hidden means: no record, no name, notVisible 1 or 2, not an app record (resType other
        // than 1), or downloaded from "source_pctask".
        return downloadResInfo == null
                || TextUtils.isEmpty(downloadResInfo.resName)
                || downloadResInfo.notVisible == 1
                || downloadResInfo.notVisible == 2
                || downloadResInfo.resType != 1
                || "source_pctask".equalsIgnoreCase(downloadResInfo.downloadFrom);
    }

    private boolean isPaused(QHDownloadResInfo downloadResInfo) {
        // These two status values count as paused in addition to DownloadConsts.isPausingOrPaused.
        return downloadResInfo.mStatus == 10495
                || downloadResInfo.mStatus == 10496;
    }

}
