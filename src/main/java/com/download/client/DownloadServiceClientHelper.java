/*
 * Builds download records and routes them into DownloadServiceClient through DownloadManagerProxy.
 * The URL entry points create a QHDownloadResInfo, or one group record for several URLs, and pass
 * it through ComponentFactory.resInfoManager and then customDownload. customDownload applies a
 * composer, resets progress and pause markers, and lets an interceptor stop the request. It then
 * either reports a finished file already on disk as a success or starts the download after posting
 * onInfoUpdated to the main handler. downloadFromUI and the URL entry points notify
 * DownloadTaskCallback.onTaskStateChanged afterwards. Batch requests pass an interceptor and are
 * then filtered and sent to the service in two passes.
 */
package com.download.client;

import android.text.TextUtils;

import com.android.volleypro.HttpResponseData;
import com.product.info.base.GroupDownloadInfo;
import com.android.volleypro.toolbox.BaseJsonObjectRequest;
import com.android.volleypro.toolbox.VolleyHttpClient;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.downloadservice.DownloadUrlChecker;
import com.qihoo.p2pdownload.P2pEngine;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.PredicateUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadServiceClientHelper {
    private static final String TAG = "DownloadServiceClientHelper";

    public interface DownloadTaskCallback {
        void onResult(boolean success, String result);

        void onTaskStateChanged(String  downloadId);

        void onTaskFailed(String  downloadId);
    }

    /**
     * Both methods are called only through AppEnv.mainHandler.post, never directly on the caller's
     * thread.
     */
    public interface BatchDownloadCallback {
        void onBatchQueued(List<QHDownloadResInfo> list);

        void onInfoUpdated(QHDownloadResInfo info);
    }

    /**
     * Backs checkDownload. The check itself happens inside DownloadUrlChecker.
     */
    private final DownloadUrlChecker urlChecker = new DownloadUrlChecker();
    private final BatchDownloadCallback callback;
    /**
     * Applied by customDownload for downloadFromUI and the URL entry points. reDownload passes
     * null, so a restarted record is not recomposed.
     */
    private final com.component.download.DownloadComposer composer;
    private final DownloadTaskCallback taskListener;

    public DownloadServiceClientHelper(
            BatchDownloadCallback callback,
            com.component.download.DownloadComposer composer,
            DownloadTaskCallback taskListener) {
        this.callback = callback;
        this.composer = composer;
        this.taskListener = taskListener;
    }

    public void customDownload(final QHDownloadResInfo info,
            com.component.download.DownloadComposer afterLoad, String from) {
        // A null info is reported and then ignored, so callers get no error.
        PredicateUtils.safeCheck(null != info);
        if (info == null) {
            return;
        }

        // callFrom is set before the composer runs, so compose already sees the caller tag.
        info.callFrom = from;
        if (afterLoad != null) {
            afterLoad.compose(info);
        }
        LogUtils.d(TAG, "customDownload " + info.getRealDownloadUrl() + " " + (info.notVisible));

        if (LogUtils.isEnable()) {
            if (info.notVisible > 0) {
            }
        }

        // Diff updates never get the length check below, because needCheckAfterDownload is cleared
        // first.
        if (info.isDiffUpdate()) {
            info.needCheckAfterDownload = 0;
        }

        // Example: a record claims 5000 bytes done, but P2pEngine finds no temp files for its
        // savePath, so the counter is reset to 0 and the download restarts from nothing. A record
        // without a savePath keeps its count.
        if (!TextUtils.isEmpty(info.savePath) && !P2pEngine.hasTempFiles(info.savePath) && info.mCurrentBytes != 0) {
            info.mCurrentBytes = 0;
        }

        // checkDownloadLength does something only while logging is enabled and only reports a
        // mismatch, so the download never waits for it.
        if (info.needCheckAfterDownload != 0) {
            checkDownloadLength(info);
        }

        Boolean[] işcancel = new Boolean[1];
        işcancel[0] = false;
        // interceptComposedDownload sees the record after composition and after the resets above.
        if (2 == com.component.factory.ComponentFactory.downloadInterceptor.interceptComposedDownload(info, afterLoad)
                && işcancel[0]) {
            return;
        }

        // A record kept out of the download list is expected to have notVisible at 0 or below. A
        // violation is only reported.
        if (info.needShowInDownloadList == 0) {
            PredicateUtils.safeCheck(!(info.notVisible > 0));
        }

        // Both pause markers are set to -1 before every start, so earlier pause values do not
        // carry over into the new run.
        info.pauseBy = -1;
        info.pauseByUser = -1;

        // A task with status 200 whose file still exists counts as finished and is not downloaded
        // again unless reDownload is set. A group download only reaches the success action when
        // advanceGroup returns false.
        boolean needReDownload = info.mStatus == DownloadConsts.STATUS_SUCCESS && FileUtils.pathFileExist(info.savePath);
        if (needReDownload && !info.reDownload) {
            if (info.isGroupDownload()) {
                boolean cont = DownloadManagerProxy.getInstance().groupDownloadHandler.advanceGroup(info);

                if (!cont) {
                    DownloadManagerProxy.getInstance().successAction.onDownloadSuccess(info);
                }
            } else {
                DownloadManagerProxy.getInstance().successAction.onDownloadSuccess(info);
            }
            return;
        }

        // Posted rather than called. On the main thread, onInfoUpdated runs after customDownload
        // returns, after startDownload has made its synchronous checks.
        AppEnv.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInfoUpdated(info);
            }
        });
        // The silent flag comes from global ComponentSettings, not from the record.
        DownloadManagerProxy.getInstance().serviceClient.startDownload(info,
                com.component.factory.ComponentSettings.silentDownload);

    }

    /**
     * On a worker thread, requests downloadUrl, following a 302 redirect, and compares the
     * reported Content-Length with mResSize. Example: mResSize 1048576 and a server length of
     * 1048000 log download_length_wrong and fail the safeCheck. With mResSize 0 the log line is
     * skipped, but the safeCheck still reports any non-zero length.
     */
    private void checkDownloadLength(final QHDownloadResInfo info) {
        if (LogUtils.isEnable()) {
            com.component.factory.ComponentFactory.threads.workerThread.postTask(new Runnable() {
                @Override
                public void run() {
                    BaseJsonObjectRequest request = new BaseJsonObjectRequest(
                            0, info.downloadUrl, null, null,
                            null);
                    request.setShouldCache(false);
                    request.setTag(info.hashCode());

                    HttpResponseData responseData = VolleyHttpClient.getInstance().getSyncResponseSupport302(request);
                    // With no response or no entity there is nothing to compare, and nothing is
                    // reported.
                    if (responseData == null || responseData.httpEntity == null) {
                        return;
                    }
                    long contentlength = responseData.httpEntity.getContentLength();
                    if (info.mResSize != 0 && contentlength != info.mResSize) {
                        LogUtils.d(
                                TAG,
                                "download_length_wrong" + info.resName + " " + contentlength + " "
                                        + info.mResSize + " " + info.downloadUrl);
                    }
                    PredicateUtils.safeCheck(contentlength == info.mResSize);
                }
            });
        }
    }

    /**
     * Entry point for user-started downloads. The caller tag becomes "downloadFromUI_" plus from,
     * so a from of "detail" yields callFrom "downloadFromUI_detail".
     */
    public void downloadFromUI(final QHDownloadResInfo info, final String from) {
        PredicateUtils.safeCheck(null != info);
        if (info == null) {
            return;
        }
        LogUtils.d(TAG, "downloadFromUI " + info.getRealDownloadUrl());

        // User-started downloads are always made visible, whatever value the record held before.
        info.notVisible = 0;

        Boolean[] işcancel = new Boolean[1];
        işcancel[0] = false;
        // Stops only when interceptDownload returns 2 and sets işcancel[0] to true.
        if (2 == com.component.factory.ComponentFactory.downloadInterceptor.interceptDownload(info, işcancel)
                && işcancel[0]) {
            return;
        }

        customDownload(info, composer, "downloadFromUI_" + from);
        // Runs after customDownload returns, even when customDownload stopped early or reported an
        // existing file as a success.
        taskListener.onTaskStateChanged(info.downloadId);
    }

    /**
     * The overloads fill in defaults (notVisible 0, needShowInDownloadList 0, icon null) and all
     * end in the seven-argument form that takes an icon.
     */
    public void download(String url, String md5, String title, String from) {
        download(url, md5, title, 0, from);
    }

    public void download(String url, String md5, String title, int isHideDialog, String from) {
        download(url, md5, title, isHideDialog, from, 0);
    }

    public void download(String url,
            String md5,
            String title,
            int notVisible,
            String from,
            int needShowInDownloadList) {

        download(url, md5, title, null, notVisible, from, needShowInDownloadList);
    }

    public void download(
            String url,
            String md5,
            String title,
            String icon,
            int notVisible,
            String from,
            int needShowInDownloadList) {
        // The record is built first and the icon is attached before startUrlInfo hands it on.
        QHDownloadResInfo info = newUrlInfo(url, md5, title, notVisible, needShowInDownloadList);
        info.iconUrl = icon;
        startUrlInfo(info, from);
    }

    /**
     * A record for a file at url: downloaded as an APK (resType 8, package read from the file on
     * success) when the URL names one, under the URL as its id; its serverId is a non-zero number
     * made from the URL, as a record needs one to be reloaded from download.db.
     */
    private static QHDownloadResInfo newUrlInfo(String url, String md5, String title, int notVisible,
            int needShowInDownloadList) {
        QHDownloadResInfo info = new QHDownloadResInfo();
        info.downloadId = url;
        info.downloadUrl = url;
        // Example: a hashCode of -2 masked with 0x7fffffff gives 2147483646, and OR 1 gives
        // 2147483647. The mask clears the sign bit and the OR sets the lowest bit, so the id is
        // always a positive odd number; a hashCode of 0 gives 1.
        info.serverId = String.valueOf((url.hashCode() & 0x7fffffff) | 1);
        info.resType = FileUtils.getFileExtension(url.split("\\?")[0]).equalsIgnoreCase("apk") ? 8 : 100;
        info.fileMd5 = md5;
        info.resName = title;
        info.notVisible = notVisible;
        info.needShowInDownloadList = needShowInDownloadList;
        return info;
    }

    private void startUrlInfo(QHDownloadResInfo info, String from) {
        // create may return a different instance. The returned one is used from here on, so
        // onTaskStateChanged reports its downloadId.
        info = com.component.factory.ComponentFactory.resInfoManager.create(info);
        customDownload(info, composer, from);
        taskListener.onTaskStateChanged(info.downloadId);
    }

    /**
     * Restarts a stored record found by its URL. If no record matches, the miss is reported and
     * nothing happens.
     */
    public void reDownload(final String url) {
        final QHDownloadResInfo downloadInfo = DownloadInfoManager.getInstance()
                .getByDownloadUrl(url);
        PredicateUtils.safeCheck(downloadInfo != null);
        if (downloadInfo != null) {
            // The flag keeps customDownload from treating a finished file already on disk as done.
            downloadInfo.reDownload = true;
            if (DownloadConsts.isStatusCompleted(downloadInfo.mStatus)
                    || DownloadConsts.isDownloadError(downloadInfo.mStatus)) {
                // Completed or failed records restart from byte 0. All other records keep their
                // byte count.
                downloadInfo.mCurrentBytes = 0;
            }

            // A running record keeps its status. Every other record is set to -2 before the
            // restart.
            if (downloadInfo.mStatus != DownloadConsts.STATUS_RUNNING) {
                downloadInfo.mStatus = -2;
            }
            // No onTaskStateChanged follows this call, unlike the URL entry points.
            customDownload(downloadInfo, null, "reDownload");
        }
    }

    public void batchDownload(final List<QHDownloadResInfo> list, int type, boolean silentInstall,
            String downloadFrom) {
        Boolean[] isCanceled = new Boolean[1];
        isCanceled[0] = false;
        // Stops only when interceptBatchDownload returns 2 and sets isCanceled[0] to true. In that
        // case onBatchQueued is not posted.
        if (2 == com.component.factory.ComponentFactory.downloadInterceptor.interceptBatchDownload(list, isCanceled)
                && isCanceled[0]) {
            return;
        }

        AppEnv.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onBatchQueued(list);
            }
        });

        // Items with mErrorCode 2007 are sent first in their own service call, and all other items
        // follow in a second call. Each item falls into exactly one pass.
        batchDownloadImp(true, list, type, silentInstall, downloadFrom);
        batchDownloadImp(false, list, type, silentInstall, downloadFrom);
    }

    private void batchDownloadImp(boolean isError, List<QHDownloadResInfo> list, int type,
            boolean silentInstall, String downloadFrom) {
        List<QHDownloadResInfo> curList = new ArrayList<QHDownloadResInfo>();
        for (QHDownloadResInfo downloadResInfo : list) {
            // With isError true this pass picks items whose mErrorCode is 2007; with false it
            // picks all the others.
            if (isError == (downloadResInfo.mErrorCode == 2007)) {
                // dataNetDlgType is set before the status filter, so running, queued and pending
                // items that are skipped still get the new value.
                downloadResInfo.dataNetDlgType = type;
                if (downloadResInfo.mStatus == DownloadConsts.STATUS_RUNNING
                        || downloadResInfo.mStatus == DownloadConsts.STATUS_QUEUED
                        || downloadResInfo.mStatus == DownloadConsts.STATUS_PENDING) {
                    continue;
                }

                // With silentInstall false, onlySilentInstall is cleared to 0. With true, the
                // item's own value stays.
                if (!silentInstall) {
                    downloadResInfo.onlySilentInstall = 0;
                }

                LogUtils.d(TAG, "batchDownloadImp " + downloadResInfo.downloadUrl);

                // Only resType 1 items are sent. Other items get the field updates above but are
                // not downloaded.
                if (downloadResInfo.resType == 1) {
                    curList.add(downloadResInfo);
                }
            }
        }

        // Example: for [A (2007, paused), B (running), C (other error)], all resType 1, pass one
        // sends [A] and pass two skips B and sends [C]. A pass with nothing left sends nothing.
        if (curList.size() > 0) {
            DownloadManagerProxy.getInstance().serviceClient.batchDownload(curList, type, silentInstall);
        }
    }

    public void forwardPause(QHDownloadResInfo info) {
        DownloadManagerProxy.getInstance().serviceClient.pauseDownload(info);
    }

    public void forwardCancel(QHDownloadResInfo info) {
        DownloadManagerProxy.getInstance().serviceClient.cancelDownload(info);
    }

    /**
     * Always asks the checker to wait for the server's response.
     */
    public void checkDownload(String url, com.component.download.DownloadCheckListener listener) {
        check(url, listener, true);
    }

    private void check(String url, com.component.download.DownloadCheckListener listener,
            boolean isNeedWaitResp) {
        urlChecker.check(url, listener, isNeedWaitResp);
    }

    public void download(
            String url,
            String md5,
            String title,
            String from,
            int compensationType,
            int notVisible,
            int needShowInDownloadList) {
        download(url, md5, title, null, notVisible, from, needShowInDownloadList);
    }

    /**
     * One group record over all urls, fetched in order; the record ends pointing at the first
     * (subtask index 0, with md5).
     */
    public void download(
            List<String> urls,
            String md5,
            String title,
            String from,
            int compensationType,
            int notVisible,
            int needShowInDownloadList) {
        // A null or empty list does nothing, and no callback fires.
        if (urls == null || urls.isEmpty()) {
            return;
        }
        QHDownloadResInfo info = newUrlInfo(urls.get(0), md5, title, notVisible, needShowInDownloadList);
        // checkApkData runs on the record built from the first URL and fills the savePath that
        // every subtask path is built from.
        info.checkApkData();
        info.groutDownloadInfo = new GroupDownloadInfo.Group();
        for (int i = 0; i < urls.size(); i++) {
            GroupDownloadInfo.SubTask sub = new GroupDownloadInfo.SubTask();
            sub.index = i;
            sub.downloadUrl = urls.get(i);
            // Example: with savePath "/d/a.apk", subtask 0 writes "/d/a.apk", subtask 1 writes
            // "/d/a.apk.1" and subtask 2 writes "/d/a.apk.2".
            sub.savePath = i == 0 ? info.savePath : info.savePath + "." + i;
            // Only the first subtask carries md5. Later subtasks have no file hash to verify
            // against.
            sub.fileMd5 = i == 0 ? md5 : null;
            info.groutDownloadInfo.subTasks.add(sub);
        }
        startUrlInfo(info, from);
    }

}
