/*
 * Runs and tracks this process's downloads. start puts a record on a fixed pool of daemon workers,
 * and each worker runs a P2pDownLoadThread synchronously while the engine calls back through
 * mDelegate, which updates the record and passes it to report. mDownloads keeps every known record
 * (still kept after success or pause, dropped on cancel), and mActive marks ids that have a worker
 * queued or running. While an id is active, pause and cancel only set the record's control value,
 * which runDownload reads when the worker begins. Otherwise they set the status and report it
 * themselves.
 */
package com.android.downloader.core;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.download.IDownloadDelegate;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.DownloadResInfo;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.downloadmanager.DownloadServiceWatcher;
import com.qihoo.invalidtask.InvalidTask;
import com.qihoo.p2pdownload.P2pDownLoadThread;
import com.qihoo.p2pdownload.P2pEngine;
import com.qihoo.utils.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The downloads of the ":download" process: each started record runs one P2pDownLoadThread on a
 * worker (at most MAX_RUNNING at once, the others wait as 190). Pause sets control 3, cancel control
 * 2; every change of a record goes to the Callback. A download that ends with HTTP 404 is
 * remembered by InvalidTask; a cancelled one loses its files.
 */
public class DownloadWork {
    private static final String TAG = "DownloadWork";
    /**
     * This also sizes the pool: a fourth started record waits in the executor's queue with status
     * queued.
     */
    private static final int MAX_RUNNING = 3;

    /** told of every status or progress change of a record (on the download's worker thread) */
    public interface Callback {
        void onDownloadChange(QHDownloadResInfo info);
    }

    private final Context mContext;
    private final Callback mCallback;
    private final DownloadServiceWatcher mWatcher;
    /**
     * Both maps are written by caller threads and by workers, hence the concurrent maps.
     */
    private final Map<String, QHDownloadResInfo> mDownloads = new ConcurrentHashMap<String, QHDownloadResInfo>();
    /** ids whose thread is queued or running */
    private final Map<String, Boolean> mActive = new ConcurrentHashMap<String, Boolean>();
    /**
     * Workers are daemon threads, so they never hold the VM open on their own.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(MAX_RUNNING, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DownloadWork");
            t.setDaemon(true);
            return t;
        }
    });

    public DownloadWork(Context context, DownloadServiceWatcher watcher, Callback callback) {
        mContext = context;
        mWatcher = watcher;
        mCallback = callback;
    }

    /**
     * This returns the live map itself, not a copy.
     */
    public Map<String, QHDownloadResInfo> getDownloads() {
        return mDownloads;
    }

    /** the watcher found the process idle: end it */
    public void notifyNoConnction() {
        LogUtils.d(TAG, "notifyNoConnction");
        mWatcher.onNoConnection();
    }

    /** starts (or resumes) a record; a record already queued or running is left alone */
    public void start(QHDownloadResInfo info) {
        // A record with no id or no real URL is dropped without any report.
        if (info == null || TextUtils.isEmpty(info.downloadId) || TextUtils.isEmpty(info.getRealDownloadUrl())) {
            return;
        }
        final String id = info.downloadId;
        // For an id that already has a worker, the only change made is to turn a pending pause
        // back into run. A second worker is never queued for the same id.
        if (mActive.containsKey(id)) {
            QHDownloadResInfo running = mDownloads.get(id);
            if (running != null && running.syncGetControl() == DownloadResInfo.CONTROL_PAUSE) {
                running.syncSetControl(DownloadResInfo.CONTROL_RUN);
            }
            return;
        }
        // a record paused here keeps its engine task (mTaskID), so it continues in memory
        QHDownloadResInfo kept = mDownloads.get(id);
        // A paused record already held here is reused and only takes the new URL. Every other
        // field of the passed info is then ignored.
        final QHDownloadResInfo work = kept != null && kept.mStatus == DownloadConsts.STATUS_PAUSED ? kept : info;
        work.downloadUrl = info.downloadUrl;
        work.checkApkData();
        // Control and status are set before the first report and before the worker can run, so
        // both see run/queued.
        work.syncSetControl(DownloadResInfo.CONTROL_RUN);
        work.syncSetStatus(DownloadConsts.STATUS_QUEUED);
        mDownloads.put(id, work);
        // The id is marked before execute, so a start call arriving in between finds it active.
        mActive.put(id, Boolean.TRUE);
        report(work);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runDownload(work);
                } finally {
                    mActive.remove(id);
                }
            }
        });
    }

    public void pause(String downloadId) {
        QHDownloadResInfo info = downloadId == null ? null : mDownloads.get(downloadId);
        if (info == null) {
            return;
        }
        info.syncSetControl(DownloadResInfo.CONTROL_PAUSE);
        // No worker will look at the control value, so the paused status is set and reported here.
        if (!mActive.containsKey(downloadId)) {
            info.syncSetStatus(DownloadConsts.STATUS_PAUSED);
            report(info);
        }
    }

    public void cancel(String downloadId) {
        QHDownloadResInfo info = downloadId == null ? null : mDownloads.get(downloadId);
        if (info == null) {
            return;
        }
        info.syncSetControl(DownloadResInfo.CONTROL_CANCEL);
        if (!mActive.containsKey(downloadId)) {
            // This is the same task deletion runDownload does, done here because no worker will
            // run for this record.
            if (info.mTaskID > 0 && P2pEngine.mEngine != null) {
                P2pEngine.mEngine.DeleteTask(info.mTaskID, true);
                info.mTaskID = -1;
            }
            info.syncSetStatus(DownloadConsts.STATUS_CANCELED);
            finish(info);
        }
    }

    private void runDownload(QHDownloadResInfo info) {
        // The control value is read once as the worker begins, so a pause or cancel that arrived
        // while queued takes effect here.
        int control = info.syncGetControl();
        if (control == DownloadResInfo.CONTROL_PAUSE) {
            info.syncSetStatus(DownloadConsts.STATUS_PAUSED);
            report(info);
            return;
        }
        if (control != DownloadResInfo.CONTROL_CANCEL) {
            // This counts attempts, including restarts of a kept record.
            info.mDownloadTimes++;
            P2pDownLoadThread thread = new P2pDownLoadThread(mContext);
            thread.initialize(info, mDelegate);
            try {
                // run() is called, not start(), so the download occupies this pool worker and
                // runDownload waits for it to end.
                thread.run();
            } catch (Exception e) {
                LogUtils.e(TAG, "download " + info.downloadId, e);
            }
            // Without this, the record would stay in a downloading status after its worker is
            // gone.
            if (DownloadConsts.isStatusDownloading(info.mStatus)) {
                // the engine could not even take the task
                info.mStatus = -500;
            }
        } else {
            if (info.mTaskID > 0 && P2pEngine.mEngine != null) {
                P2pEngine.mEngine.DeleteTask(info.mTaskID, true);
                info.mTaskID = -1;
            }
            info.mStatus = DownloadConsts.STATUS_CANCELED;
        }
        // Only status -404 is recorded, with code 404. The lock makes concurrent workers take
        // turns.
        if (info.mStatus == -404) {
            // workers can end together: one at a time reads, adds to and rewrites the file
            synchronized (InvalidTask.class) {
                InvalidTask.saveInvalidTask(info, 404);
            }
        }
        finish(info);
    }

    /** reports the final state; a cancelled record is dropped with its files */
    private void finish(QHDownloadResInfo info) {
        // A cancelled record is dropped, so a later start uses the new info instead of reusing a
        // kept record.
        if (info.mStatus == DownloadConsts.STATUS_CANCELED) {
            mDownloads.remove(info.downloadId);
            P2pEngine.deleteTempFiles(info.savePath);
        }
        report(info);
    }

    /**
     * Listener exceptions are caught, so a failing callback cannot end the worker or skip finish.
     */
    private void report(QHDownloadResInfo info) {
        if (mCallback != null) {
            try {
                mCallback.onDownloadChange(info);
            } catch (Exception e) {
                LogUtils.e(TAG, "report " + info.downloadId, e);
            }
        }
    }

    /**
     * The casts assume the engine hands back the same QHDownloadResInfo that was passed to
     * initialize.
     */
    private final IDownloadDelegate mDelegate = new IDownloadDelegate() {
        @Override
        public void onStartDownload(DownloadResInfo resInfo) {
            resInfo.syncSetStatus(DownloadConsts.STATUS_RUNNING);
            report((QHDownloadResInfo) resInfo);
        }

        @Override
        public void onProgressChanged(DownloadResInfo resInfo, long first, long second) {
            report((QHDownloadResInfo) resInfo);
        }

        @Override
        public boolean onServerResponse(DownloadResInfo resInfo, String contentType, long serverLen) {
            resInfo.mTotalBytes = serverLen;
            // The server length fills mResSize only when no size was known, e.g. 0 becomes
            // serverLen.
            if (resInfo.mResSize <= 0) {
                resInfo.mResSize = serverLen;
            }
            return false;
        }

        @Override
        public void onStatusChanged(DownloadResInfo resInfo, boolean waitingForPhone, boolean phoneIdle) {
            report((QHDownloadResInfo) resInfo);
        }

        @Override
        public int onCurrentNetworkChanged(DownloadResInfo resInfo) {
            return 0;
        }

        @Override
        public void onDownloadSucceed(DownloadResInfo resInfo, String errorInfo, String localErrorInfo, String params,
                                      boolean p2p, boolean tfw, int stopReason, boolean failed) {
            // A renamed success keeps its status. Current bytes are set to total, and the final
            // report comes from finish after run returns.
            if (resInfo.mStatus != DownloadConsts.STATUS_SUCCESS_RENAMED) {
                resInfo.mStatus = DownloadConsts.STATUS_SUCCESS;
            }
            resInfo.mCurrentBytes = resInfo.mTotalBytes;
        }

        @Override
        public void onExit(DownloadResInfo resInfo, String errorInfo, String localErrorInfo, String params, boolean p2p, int stopReason) {
            LogUtils.d(TAG, "onExit " + resInfo.savePath + " " + resInfo.mStatus + " " + errorInfo);
        }

        @Override
        public String getUserAgent(DownloadResInfo resInfo) {
            return "";
        }
    };
}
