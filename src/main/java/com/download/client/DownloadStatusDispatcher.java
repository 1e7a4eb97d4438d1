package com.download.client;

import com.android.downloader.core.DownloadServiceListener;
import com.component.factory.ComponentFactory;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.LogUtils;

/**
 * Receives the download service's status callbacks and handles each on the main thread: the
 * record is saved, the download observers are told, and at 200 a group advances to its next
 * subtask or the success action runs.
 */
public class DownloadStatusDispatcher extends DownloadServiceListener.Stub {
    private static final String TAG = "DownloadStatusDispatcher";

    public interface BatchDownloadCallback extends DownloadServiceClientHelper.BatchDownloadCallback {
    }

    @Override
    public void onDownloadChange(final QHDownloadResInfo info) {
        AppEnv.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(info);
            }
        });
    }

    private void dispatch(QHDownloadResInfo info) {
        if (DownloadConsts.isStatusSuccess(info.mStatus)) {
            info.mStatus = DownloadConsts.STATUS_SUCCESS;
        }
        QHDownloadResInfo saved = DownloadInfoManager.getInstance().saveDownloadInfo(info);
        if (saved == null) {
            LogUtils.d(TAG, "no record " + info.downloadId);
            return;
        }
        ComponentFactory.downloadObservers.notifyChange(saved);
        DownloadManagerProxy proxy = DownloadManagerProxy.getInstance();
        if (saved.mStatus == DownloadConsts.STATUS_SUCCESS) {
            if (!saved.isGroupDownload() || !proxy.groupDownloadHandler.advanceGroup(saved)) {
                proxy.successAction.onDownloadSuccess(saved);
            }
        }
    }
}
