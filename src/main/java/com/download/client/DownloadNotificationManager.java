/*
 * Shows one summary notification, id 10008, for the visible downloads held by DownloadInfoManager.
 * Status events arrive singly or in batches. A batch with exactly one visible record shows that
 * record's state, while a larger batch goes through cancelNotification, which rebuilds the notice
 * from the first non-empty group in the order downloading, paused, error, success. Each group's
 * names come from scanning the whole store and skipping hidden records. post then builds the
 * notification on a low-importance channel, with a launch intent for the app.
 */
package com.download.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.downloader.R;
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

public class DownloadNotificationManager implements DownloadStatusDispatcher.BatchDownloadCallback {

    private static final String TAG = "DownloadNotificationManager";

    private final String packageName;
    private final NotificationManager notificationManager;
    public static final String NOTIFY_ACTION = "com.qihoo.appstore.notify_download_list";
    /**
     * The channel is created by post on API 26 and later if it does not exist yet.
     */
    private static final String CHANNEL_ID = "download";
    private String uniqueKey;

    /**
     * Keeps this app's package name, used for the launch intent, and the system
     * NotificationManager.
     */
    public DownloadNotificationManager() {
        packageName = AppEnv.packageName;
        notificationManager = (NotificationManager) ContextUtils.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showStatusNotification(QHDownloadResInfo downloadResInfo) {
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "status:" + downloadResInfo.mStatus + ",pkg:" + downloadResInfo.resPackageName + " ,resName:" + downloadResInfo.resName);
        }
        // Hidden records leave the notification unchanged; otherwise the first matching state
        // below decides which summary is posted.
        if (isHidden(downloadResInfo)) {
            return;
        }
        // Downloading without a network falls through to the paused, error, success and cancel
        // checks, so it may post nothing.
        if (DownloadConsts.isStatusDownloading(downloadResInfo.mStatus) && NetUtils.isNetworkConnected()) {

            // The record's name is put first in the list even if the store scan did not include
            // it.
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

    /**
     * Clears notification 10008, then reposts a summary for the first group that still has names,
     * in the order downloading, paused, error, success; if all groups are empty it stays cleared.
     */
    public void cancelNotification() {
        try {
            // SecurityException is caught so a refused cancel still lets the rebuild below run.
            notificationManager.cancel(10008);
        } catch (SecurityException e) {
            if (LogUtils.isEnable()) {
                e.printStackTrace();
            }
        }
        if (getDownloadingNames() != null && getDownloadingNames().size() > 0) {

            // A null name adds nothing, so the text lists only names found in the store.
            showDownloadingNotification(null);

        } else if (getPausedNames() != null && getPausedNames().size() > 0) {

            showPausedNotification(null);

        } else if (getErrorNames() != null && getErrorNames().size() > 0) {

            showErrorNotification(null);

        } else if (getSuccessNames() != null && getSuccessNames().size() > 0) {

            showSuccessNotification(null);
        }
    }

    @Override
    public void onInfoUpdated(QHDownloadResInfo info) {
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "status:" + info.mStatus + ",pkg:" + info.resPackageName + " ,resName:" + info.resName);
        }
        // Wraps the single record in a list so it takes the same hidden filter and branching as a
        // batch.
        List<QHDownloadResInfo> infos = new ArrayList<QHDownloadResInfo>();
        infos.add(info);
        onBatchQueued(infos);
    }

    @Override
    public void onBatchQueued(List<QHDownloadResInfo> infos) {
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
        // One visible record shows its own state; two or more rebuild from the store groups; none
        // leaves the notification as it is. For example, a batch of three with two hidden shows
        // the third.
        if (showDownloadInfos.size() == 1) {
            showStatusNotification(showDownloadInfos.get(0));
        } else if (showDownloadInfos.size() > 1) {
            cancelNotification();
        }
    }

    private void showDownloadingNotification(String resName) {
        List<String> names = withName(getDownloadingNames(), resName);
        // Progress sums current and total bytes over visible downloading records: 30 of 100 MB
        // plus 20 of 50 MB gives 50*100/150 = 33 percent in integer math. With no known total it
        // shows 0.
        long done = 0;
        long total = 0;
        for (QHDownloadResInfo info : DownloadInfoManager.getInstance().getAllDownloadInfos().values()) {
            if (!isHidden(info) && DownloadConsts.isStatusDownloading(info.mStatus)) {
                done += info.mCurrentBytes;
                total += info.mTotalBytes;
            }
        }
        // Passing true for ongoing keeps this notice on screen and shows the download icon.
        post(R.string.download_notify_downloading, names, total > 0 ? (int) (done * 100 / total) : 0, true);
    }

    /**
     * The error, paused and success notices post -1, so they have no progress bar and cancel on
     * tap.
     */
    private void showErrorNotification(String resName) {
        post(R.string.download_notify_failed, withName(getErrorNames(), resName), -1, false);
    }

    private void showPausedNotification(String resName) {
        post(R.string.download_notify_paused, withName(getPausedNames(), resName), -1, false);
    }

    private void showSuccessNotification(String resName) {
        post(R.string.download_notify_finished, withName(getSuccessNames(), resName), -1, false);
    }

    /**
     * Mutates and returns the given list, putting resName at the front when it is not already
     * there; a null resName leaves the list unchanged.
     */
    private static List<String> withName(List<String> names, String resName) {
        if (resName != null && !names.contains(resName)) {
            names.add(0, resName);
        }
        return names;
    }

    /**
     * Posts notification 10008: the title with the number of tasks, their names, the progress
     * (when not negative); a click opens the app.
     */
    private void post(int titleRes, List<String> names, int progress, boolean ongoing) {
        Context context = ContextUtils.getApplicationContext();
        // Names are joined with commas, and the title gets the count as its format argument, so
        // three names give 3.
        String text = TextUtils.join(", ", names);
        // The low-importance channel is created on the first post on API 26 and later; later posts
        // find it and skip this step.
        if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.download_notify_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(ongoing ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(titleRes, names.size()))
                .setContentText(text)
                .setSubText(formatTimestamp())
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .setAutoCancel(!ongoing);
        // A negative progress, as in the finished states, skips the bar; otherwise progress is
        // shown as a determinate value out of 100.
        if (progress >= 0) {
            builder.setProgress(100, progress, false);
        }
        // If the package has no launch intent, the notification has no click action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts;
            // FLAG_IMMUTABLE supplies the mutability flag that Android 12 requires.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            // Reusing id 10008 replaces the previous notice, so at most one is shown.
            notificationManager.notify(10008, builder.build());
        } catch (SecurityException e) {
            LogUtils.e(TAG, "notify", e);
        }
    }

    private void updateUniqueKey(int key, String downloadingNames, String pausedNames, int errorCount, String successNames) {
        String newUniqueKey = downloadingNames + pausedNames + successNames;

        if (TextUtils.isEmpty(newUniqueKey) || newUniqueKey.equals(uniqueKey)) {
            if (LogUtils.isEnable()) {
                LogUtils.d(TAG, "newUniqueKey:" + newUniqueKey + " , oldUniqueKey:" + uniqueKey);
            }
        } else {
            uniqueKey = newUniqueKey;
        }
    }

    /**
     * The sub text time is HH:mm when the current time falls today, otherwise yy-MM-dd, in the
     * default time zone.
     */
    private String formatTimestamp() {
        long mNow = System.currentTimeMillis();
        SimpleDateFormat sdf;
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
     * Scans the whole store and returns the names of visible records in the selected state; a
     * record lands only in the first matching group, in the order downloading, paused, error,
     * success. Success also needs the package to be not installed and the saved file to exist, so
     * installed or removed APKs drop out.
     */
    private List<String> collectNames(boolean all, boolean downloading,
                                      boolean paused, boolean error, boolean success) {
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "downloading:" + downloading + " ,pause:" + paused + " ,error:" + error + " ,success:" + success);
        }
        List<String> nameList = new ArrayList<String>();
        Map<String, QHDownloadResInfo> downloadInfos = DownloadInfoManager.getInstance().getAllDownloadInfos();
        // An empty store gives an empty list, not null, so callers can read its size directly.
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
        // A record is shown only when it is non-null, has a name, has notVisible other than 1 or
        // 2, has resType 1 and has a downloadFrom other than source_pctask, ignoring case; every
        // scan and single event uses this same test.
        return downloadResInfo == null
                || TextUtils.isEmpty(downloadResInfo.resName)
                || downloadResInfo.notVisible == 1
                || downloadResInfo.notVisible == 2
                || downloadResInfo.resType != 1
                || "source_pctask".equalsIgnoreCase(downloadResInfo.downloadFrom);
    }

    private boolean isPaused(QHDownloadResInfo downloadResInfo) {
        // Two status codes that count as paused in addition to those isPausingOrPaused accepts.
        return downloadResInfo.mStatus == 10495
                || downloadResInfo.mStatus == 10496;
    }

}
