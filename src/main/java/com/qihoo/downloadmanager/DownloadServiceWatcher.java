/*
 * Watches the download tasks of a DownloadWork and, after three checks in a row find nothing
 * active, calls notifyNoConnction on it. MoniterRunnable runs a check, then posts a fresh copy of
 * itself on the main handler, so the checks repeat every checkInterval milliseconds for as long as
 * the process lives. The static hasDownloadingTask flag holds the result of the latest check.
 * onNoConnection ends the current process.
 */
package com.qihoo.downloadmanager;

import android.os.Process;

import com.android.downloader.core.DownloadWork;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.ProcessUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class DownloadServiceWatcher {
    private final static String TAG = "DownloadService_DownloadWatcher";
    /**
     * Counts consecutive checks that found no active task; it returns to 0 as soon as one is
     * found.
     */
    private int nNoTaskTimes = 0;
    /**
     * Static, so every instance shares it; it stays false until the first check runs.
     */
    public static boolean hasDownloadingTask = false;
    private CountDownLatch mCountDownLatch;

    class MoniterRunnable implements Runnable {
        private int checkInterval;
        private DownloadWork downloadWork;

        MoniterRunnable(int checkInterval, DownloadWork downloadWork) {
            this.checkInterval = checkInterval;
            this.downloadWork = downloadWork;
        }

        @Override
        public void run() {
            MoniterImp(downloadWork);
            //重复
            MoniterRunnable run = new MoniterRunnable(checkInterval, downloadWork);
            AppEnv.mainHandler.postDelayed(run, checkInterval);
        }
    };

    public void Moniter(final DownloadWork work) {
        LogUtils.d(TAG, "Moniter start " + Process.myPid());

        if (LogUtils.isEnable()) {
        }
    }

    private void MoniterImp(DownloadWork work) {
        boolean find = false;
        Iterator<Map.Entry<String, QHDownloadResInfo>> iter = work.getDownloads().entrySet().iterator();

        LogUtils.d(TAG, "MoniterImp() begin " + Process.myPid() + " nNoTaskTimes: " + nNoTaskTimes);

        while (iter.hasNext()) {
            Map.Entry<String, QHDownloadResInfo> itemVal = iter.next();

            // A task counts as active if it is neither paused nor in a completed status; the first
            // such task ends the scan.
            if (itemVal.getValue().mStatus != DownloadConsts.STATUS_PAUSED
                    && !DownloadConsts.isStatusCompleted(itemVal.getValue().mStatus)) {
                LogUtils.d(TAG, "MoniterImp processId:" + Process.myPid() + " " + ProcessUtils.getCurrentProcessName() +
                        " " + itemVal.getValue().downloadUrl + " " + itemVal.getValue().resName);
                find = true;
                break;
            }
        }

        if (!find) {
            hasDownloadingTask = false;
            nNoTaskTimes++;
            // Notification fires only on the exact third empty check, so it is sent once per idle
            // stretch; later empty checks just log until a task appears again.
            if (nNoTaskTimes == 3) {
                LogUtils.d(TAG, "notifyNoConnction processId:" + Process.myPid() + " " + ProcessUtils.getCurrentProcessName() + " " + nNoTaskTimes);
                work.notifyNoConnction();
            } else if (nNoTaskTimes > 3) {
                LogUtils.e(TAG, "moniter error" + Process.myPid() + " " + ProcessUtils.getCurrentProcessName() + " " + nNoTaskTimes);
            }
        } else {
            hasDownloadingTask = true;
            nNoTaskTimes = 0;
        }

        if (LogUtils.getLogFlag()) {
        }
    }

    public void onNoConnection() {
        LogUtils.d(TAG, "MoniterImp killprocess " + Process.myPid() + " " + ProcessUtils.getCurrentProcessName());
        try {
            // Kills the calling process itself, so nothing after this line is expected to run.
            Process.killProcess(Process.myPid());

        } catch (Throwable e) {
            LogUtils.e(TAG, "MoniterImp killprocess " + Process.myPid() + " " + ProcessUtils.getCurrentProcessName(), e);
        }
    }
}
