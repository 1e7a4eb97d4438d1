/*
 * Forwards download requests from the app process to a download service reached through
 * DownloadManagerProxy's serviceConnection. Most operations wrap the remote call in a Runnable
 * handed to postPendingRunnable, so the connection's mDownloadService field is read only when that
 * Runnable runs. setMainActivityFront is the exception: it calls straight through and skips the
 * call while the field is null. startDownload validates and prepares a QHDownloadResInfo on the
 * calling thread and cancels records of the same package at other versions before it queues the
 * remote download. RemoteException from the service is logged and swallowed, so callers get no
 * failure signal.
 */
package com.download.client;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.downloader.core.DownloadPath;
import com.android.downloader.core.DownloadServiceListener;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.MyFileLog;
import com.qihoo.utils.PredicateUtils;
import com.qihoo.utils.TimeUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 下载客户端
 */
public class DownloadServiceClient {
    private static final String TAG = "DownloadServiceClient";
    /**
     * Class-wide file logger under LogUtils.getLogPath(). startDownload writes a line carrying the
     * process id to it for every request that passes the URL check.
     */
    public static final MyFileLog downloadLog = new MyFileLog(LogUtils.getLogPath(), "downloadLog_main", true);

    /**
     * Invoked by startDownload when a record's dataNetDlgType is zero or below. The call is
     * synchronous and happens before the download is queued, and the download is queued whatever
     * the implementation does.
     */
    public interface DataNetDialogCallback {
        void showDataNetDialog();
    }

    /**
     * Application context captured once when the client is built. It is passed to
     * postPendingRunnable by the listener, pause and cancel calls.
     */
    private final Context context = ContextUtils.getApplicationContext();
    private final DataNetDialogCallback dataNetCallback;

    public DownloadServiceClient(DataNetDialogCallback callback) {
        dataNetCallback = callback;
    }

    /**
     * Registers the listener with the service under this process's id. The call is deferred
     * through postPendingRunnable, and a RemoteException is only logged, so the caller cannot tell
     * whether registration happened.
     */
    public void registerListener(final DownloadServiceListener listener) {
        DownloadManagerProxy.getInstance().serviceConnection.postPendingRunnable(context, new Runnable() {

            @Override
            public void run() {
                try {
                    DownloadManagerProxy.getInstance().serviceConnection.mDownloadService
                            .register(android.os.Process.myPid(), listener);
                } catch (RemoteException e) {
                    LogUtils.d(TAG, "registerListener"
                            + "  exception " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Counterpart of registerListener. It sends the same process id, so the same listener object
     * must be passed for the service to match it.
     */
    public void unregisterListener(DownloadServiceListener listener) {
        // The copy is final so the anonymous Runnable below can capture it.
        final DownloadServiceListener finalListener = listener;
        DownloadManagerProxy.getInstance().serviceConnection.postPendingRunnable(context, new Runnable() {

            @Override
            public void run() {
                try {
                    DownloadManagerProxy.getInstance().serviceConnection.mDownloadService
                            .unRegister(android.os.Process.myPid(), finalListener);
                } catch (RemoteException e) {
                    LogUtils.d(TAG, "unRegisterListener"
                            + "  exception " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Not queued like the other calls. If mDownloadService is still null, the foreground flag is
     * simply dropped for this call.
     */
    public void setMainActivityFront(boolean isFront) {
        try {
            LogUtils.d(TAG, "setMainActivityFront " + isFront);
            if (DownloadManagerProxy.getInstance().serviceConnection.mDownloadService != null) {
                DownloadManagerProxy.getInstance().serviceConnection.mDownloadService.setMainActivityFront(isFront);
            }
        } catch (RemoteException e) {
            LogUtils.e(TAG, "setMainActivityFront" + " exception " + (isFront));
            e.printStackTrace();
        }
    }

    public void startDownload(final QHDownloadResInfo info, final boolean silent) {
        // safeCheckUIThread checks that the caller is on the UI thread. customDownload in the
        // helper ends here, so its entry points share this requirement.
        PredicateUtils.safeCheckUIThread("download");
        // With an empty URL the request is reported and abandoned before cancelOtherVersions runs,
        // so no other record is cancelled either.
        if (TextUtils.isEmpty(info.downloadUrl)) {
            PredicateUtils.safeCheck(false);
            return;
        }
        LogUtils.d(TAG, "downloadurl: " + info.downloadUrl + " " + info.mCurrentBytes + " " + info.hashCode());
        downloadLog.log(TAG, "tipDlg negativeButtonClick " + android.os.Process.myPid());

        // Cancel requests for other versions are posted through postPendingRunnable before this
        // download's Runnable is posted.
        cancelOtherVersions(info);

        // Runs before the before-download handler and the checks below, so they all see the record
        // as checkApkData leaves it.
        info.checkApkData();
        Boolean[] iscancel = new Boolean[1];
        // The request stops here only when the handler returns 102 and also sets iscancel[0] to
        // true. Any other return value lets the download continue.
        if (102 == DownloadManagerProxy.getInstance().beforeDownloadHandler.onBeforeDownload(info, iscancel)
                && iscancel[0]) {
            return;
        }

        // A record that asks for a check after download must carry a size and at least one of
        // fileMd5 or signMd5. Breaking this is only reported through safeCheck, and the download
        // still proceeds.
        if ((info.needCheckAfterDownload != 0)) {
            if (info.mResSize == 0) {
                PredicateUtils.safeCheck(false, "new size: " + info.resName + " "
                        + info.resPackageName + " " + info.downloadUrl);
            }

            if ((TextUtils.isEmpty(info.fileMd5) && TextUtils.isEmpty(info.signMd5))) {
                PredicateUtils.safeCheck(false);
            }
        }
        // A dataNetDlgType of 0 or below shows the dialog. The download below is queued either
        // way.
        if (info.dataNetDlgType <= 0) {
            LogUtils.d(TAG, "dataNetDlgType: " + info.dataNetDlgType);
            dataNetCallback.showDataNetDialog();
        }

        LogUtils.d(TAG, "startDownload " + info.downloadId + " " + info.mStatus);

        // The Runnable reads info only when it runs, so whatever state info holds at that moment
        // is what the service receives.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.d(TAG, "startDownload imp"
                            + " " + info.downloadId + " " + info.mStatus + " " + info.savePath);
                    DownloadManagerProxy.getInstance().serviceConnection.mDownloadService.download(info, silent);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "startDownload" + " exception " + info.downloadId + " "
                            + info.mStatus + e.toString());
                    e.printStackTrace();
                }
            }
        };
        DownloadManagerProxy.getInstance().serviceConnection.postPendingRunnable(
                ContextUtils.getApplicationContext(), run);
    }

    /**
     * Forwards the list without the UI-thread or field checks that startDownload makes.
     * DownloadServiceClientHelper.batchDownloadImp filters the list before calling this.
     */
    public void batchDownload(final List<QHDownloadResInfo> list, final int dataNetDlgType,
            final boolean silent) {

        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.d(TAG, "batchDownload ");
                    DownloadManagerProxy.getInstance().serviceConnection.mDownloadService.batchDownload(list,
                            dataNetDlgType, silent);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "batchDownload exception ", e);
                    e.printStackTrace();
                }
            };
        };

        DownloadManagerProxy.getInstance().serviceConnection.postPendingRunnable(
                ContextUtils.getApplicationContext(), run);
    }


    /**
     * 取消同包名下不同版本的所有下载进程
     */
    private void cancelOtherVersions(QHDownloadResInfo downloadInfo) {
        // Applies only to resType 1 records that name a package. All other records start without
        // touching existing tasks.
        if (downloadInfo == null || TextUtils.isEmpty(downloadInfo.resPackageName)
                || downloadInfo.resType != 1) {
            return;
        }
        Set<Map.Entry<String, QHDownloadResInfo>> downloadInfos = DownloadInfoManager
                .getInstance().getAllDownloadInfos().entrySet();
        // Example: starting version 20 of package com.a cancels stored records of com.a, compared
        // ignoring case, at version 19 or 21. A record at version 20 is kept, including this same
        // record if it is already stored.
        for (Map.Entry<String, QHDownloadResInfo> entry : downloadInfos) {
            if (entry != null && entry.getValue() != null
                    && !TextUtils.isEmpty(entry.getValue().resPackageName)
                    && entry.getValue().resPackageName
                    .equalsIgnoreCase(downloadInfo.resPackageName)) {
                if (entry.getValue().versionCode != downloadInfo.versionCode) {
                    cancelDownload(entry.getValue());
                }
            }
        }
    }

    private void cleanOldFiles() {
        cleanExpiredTasks();
        DownloadPath.deleteOldDownloadFile();
    }

    /**
     * 清理已完成的过期任务:
     * <p>
     * data区域: 首次下载超过2天，且文件修改时间超过24小时，取消任务。
     * <p>
     * 其他区域: 首次下载超过14天，且文件修改时间超过7天，取消任务。
     */
    private void cleanExpiredTasks() {
        Set<Map.Entry<String, QHDownloadResInfo>> downloadInfos = DownloadInfoManager
                .getInstance().getAllDownloadInfos().entrySet();
        for (Map.Entry<String, QHDownloadResInfo> entry : downloadInfos) {
            if (entry == null || entry.getValue() == null) {
                continue;
            }

            boolean istoDelete = false;
            QHDownloadResInfo info = entry.getValue();
            String datadir = Environment.getDataDirectory().getPath();
            if (DownloadConsts.isStatusCompleted(info.mStatus)) {
                if (!TextUtils.isEmpty(info.savePath) && info.savePath.startsWith(datadir)) {

                    if ((TimeUtils.currentTimeSecends() - info.firstDownloadTime) > 2 * 24 * 60
                            * 60) {
                        long filemodifytime = FileUtils.getFileModifyTime(info.savePath);
                        if (TimeUtils.currentTimeMillis() - filemodifytime > 24 * 60 * 60 * 1000) {
                            istoDelete = true;
                        }
                    }
                } else {
                    if ((TimeUtils.currentTimeSecends() - info.firstDownloadTime) > 14 * 24 * 60
                            * 60) {
                        long filemodifytime = FileUtils.getFileModifyTime(info.savePath);
                        if (TimeUtils.currentTimeMillis() - filemodifytime > 7 * 24 * 60 * 60 * 1000) {
                            istoDelete = true;
                        }
                    }
                }
            }

            if (istoDelete) {
                cancelDownload(info);
            }
        }
    }

    /**
     * Queued like the other service calls. info is used unchecked, both in the log line here and
     * in the Runnable.
     */
    public void pauseDownload(final QHDownloadResInfo info) {
        LogUtils.d(TAG, "pauseDownload " + info.downloadId);
        PredicateUtils.safeCheckUIThread("pause");

        DownloadManagerProxy.getInstance().serviceConnection.postPendingRunnable(context, new Runnable() {

            @Override
            public void run() {
                try {
                    DownloadManagerProxy.getInstance().serviceConnection.mDownloadService.pause(info);
                    LogUtils.d(TAG, "pauseDownload imp " + info.downloadId);
                } catch (RemoteException e) {
                    LogUtils.d(TAG, "pauseDownload " + info.downloadId
                            + " exception " + e.toString());
                    e.printStackTrace();
                }

            }
        });
    }

    public void cancelDownload(final QHDownloadResInfo info) {

        // The thread check comes first, so it runs even for a null info, which then returns
        // without queuing anything.
        PredicateUtils.safeCheckUIThread("cancel");
        if (info == null) {
            return;
        }
        LogUtils.d(TAG, "cancel " + info.downloadUrl);

        DownloadManagerProxy.getInstance().serviceConnection.postPendingRunnable(context, new Runnable() {

            @Override
            public void run() {
                try {
                    // cancel is also what cancelOtherVersions relies on to drop other versions of
                    // a package.
                    DownloadManagerProxy.getInstance().serviceConnection.mDownloadService.cancel(info);
                } catch (RemoteException e) {
                    LogUtils.d(TAG, "cancelDownload " + info.downloadId
                            + " exception " + e.toString());
                    e.printStackTrace();
                }

            }
        });
    }

}
