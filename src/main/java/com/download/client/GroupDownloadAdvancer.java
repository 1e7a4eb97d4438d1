/*
 * Advances a group download, in which one QHDownloadResInfo is reused for a sequence of
 * sub-downloads listed in groutDownloadInfo.subTasks. When the current sub-download succeeds,
 * advanceGroup marks the matching subtasks finished. It then either loads the next unfinished
 * subtask into the same info and starts it through applySubTask, or, once all are finished, points
 * the info back at the subtask whose index field is 0, with progress shown as full.
 */
package com.download.client;

import android.text.TextUtils;

import com.product.info.base.GroupDownloadInfo;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.PredicateUtils;

public class GroupDownloadAdvancer {

    /**
     * 下载成功后推进组下载到下一个未完成的子任务
     */
    public boolean advanceGroup(QHDownloadResInfo info) {
        boolean isSuccess = false;
        if (LogUtils.isEnable()) {
            PredicateUtils.safeCheckUIThread("");
        }
        if (info == null) {
            return false;
        }

        // A queued info is promoted to running; it then fails the success check below and returns
        // false.
        if (info.mStatus != DownloadConsts.STATUS_SUCCESS && info.mStatus == DownloadConsts.STATUS_QUEUED) {
            info.mStatus = DownloadConsts.STATUS_RUNNING;
        }

        if (info.mStatus != DownloadConsts.STATUS_SUCCESS || !info.isGroupDownload()){
            return false;
        }

        int i = 0;

        for (i = 0; i < info.groutDownloadInfo.subTasks.size(); ++i) {
            // URLs are compared case-insensitively, and every matching subtask is marked finished
            // and given the completed file's save path.
            if (info.groutDownloadInfo.subTasks.get(i).downloadUrl.equalsIgnoreCase(info.downloadUrl)) {
                info.groutDownloadInfo.subTasks.get(i).finished = true;
                info.groutDownloadInfo.subTasks.get(i).savePath = info.savePath;
            }
        }

        // The first unfinished subtask in list order is started next, and only that case returns
        // true.
        for (i = 0; i < info.groutDownloadInfo.subTasks.size(); ++i) {
            if (!info.groutDownloadInfo.subTasks.get(i).finished) {
                applySubTask(info, i);
                isSuccess = true;
                break;
            }
        }

        //最后一个子任务会运行到这里
        if (i == info.groutDownloadInfo.subTasks.size()) {
            // Progress is set to full before the reset, so the info reads as complete even when no
            // subtask has index 0.
            info.mCurrentBytes = info.mTotalBytes;
            applyFirstPendingSubTask(info);
            PredicateUtils.safeCheck(!TextUtils.isEmpty(info.savePath) && info.savePath.endsWith(".apk"));
        }

        return isSuccess;
    }

    private boolean applySubTask(QHDownloadResInfo info, int index) {
        boolean isSuccess = false;
        if (info.groutDownloadInfo != null && index < info.groutDownloadInfo.subTasks.size()) {
            // Copies the subtask's URL, path, size and checks into the shared info and restarts
            // progress at 0, so the next sub-download reuses the same task.
            info.downloadUrl = info.groutDownloadInfo.subTasks.get(index).downloadUrl;
            info.savePath = info.groutDownloadInfo.subTasks.get(index).savePath;
            info.mResSize = info.groutDownloadInfo.subTasks.get(index).resSize;
            info.mTotalBytes = info.mResSize;
            info.mCurrentBytes = 0;
            info.fileMd5 = info.groutDownloadInfo.subTasks.get(index).fileMd5;
            info.signMd5 = info.groutDownloadInfo.subTasks.get(index).signMd5;
            info.needCheckAfterDownload = info.groutDownloadInfo.subTasks.get(index).needCheckAfterDownload;
            info.mStatus = DownloadConsts.STATUS_RUNNING;
            isSuccess = true;
            DownloadManagerProxy.getInstance().startDownload(info, info.callFrom);
        }
        return isSuccess;
    }

    /**
     * 用第一个索引为0的子任务信息作为整个任务的最终信息
     */
    private void applyFirstPendingSubTask(QHDownloadResInfo info) {
        GroupDownloadInfo.Group group = info.groutDownloadInfo;
        if (group != null) {
            for (GroupDownloadInfo.SubTask sub : group.subTasks) {
                if (sub != null && sub.index == 0) {
                    info.downloadUrl = sub.downloadUrl;
                    info.savePath = sub.savePath;
                    info.mResSize = sub.resSize;
                    info.mTotalBytes = info.mResSize;
                    info.mCurrentBytes = info.mResSize;
                    info.fileMd5 = sub.fileMd5;
                    info.signMd5 = sub.signMd5;
                    info.needCheckAfterDownload = sub.needCheckAfterDownload;
                    return;
                }
            }
        }
    }


}
