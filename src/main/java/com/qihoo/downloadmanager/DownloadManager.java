package com.qihoo.downloadmanager;

import android.os.RemoteException;

import com.android.downloader.core.DownloadServiceListener;
import com.android.downloader.core.DownloadWork;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download process's side of the download service: start, pause and cancel records (by
 * downloadId) through DownloadWork, and tell every registered listener of each change. init()
 * also starts DownloadServiceWatcher's idle monitor.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /** how often the idle monitor looks; the process ends after three idle looks in a row */
    static final int MONITOR_INTERVAL_MS = 60 * 1000;

    private static volatile DownloadManager sInstance;

    private final Map<Integer, DownloadServiceListener> mListeners = new ConcurrentHashMap<Integer, DownloadServiceListener>();
    private DownloadServiceWatcher mWatcher;
    private DownloadWork mWork;

    public static DownloadManager getInstance() {
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadManager();
                }
            }
        }
        return sInstance;
    }

    public synchronized void init() {
        if (mWork != null) {
            return;
        }
        mWatcher = new DownloadServiceWatcher();
        mWork = new DownloadWork(ContextUtils.getApplicationContext(), mWatcher, new DownloadWork.Callback() {
            @Override
            public void onDownloadChange(QHDownloadResInfo info) {
                notifyListeners(info);
            }
        });
        mWatcher.Moniter(mWork);
        AppEnv.mainHandler.postDelayed(mWatcher.new MoniterRunnable(MONITOR_INTERVAL_MS, mWork), MONITOR_INTERVAL_MS);
    }

    public void register(int pid, DownloadServiceListener listener) {
        if (listener != null) {
            mListeners.put(pid, listener);
        }
    }

    public void unRegister(int pid, DownloadServiceListener listener) {
        mListeners.remove(pid);
    }

    /** nothing in the download process depends on whether the main activity is in front */
    public void setMainActivityFront(boolean isFront) {
    }

    public void download(QHDownloadResInfo info, boolean silent) {
        mWork.start(info);
    }

    public void batchDownload(List<QHDownloadResInfo> list, int dataNetDlgType, boolean silent) {
        if (list == null) {
            return;
        }
        for (QHDownloadResInfo info : list) {
            mWork.start(info);
        }
    }

    public void pause(QHDownloadResInfo info) {
        if (info != null) {
            mWork.pause(info.downloadId);
        }
    }

    public void cancel(QHDownloadResInfo info) {
        if (info != null) {
            // a record this process no longer holds (it ended itself while idle) is cancelled as given
            mWork.getDownloads().putIfAbsent(info.downloadId, info);
            mWork.cancel(info.downloadId);
        }
    }

    private void notifyListeners(QHDownloadResInfo info) {
        for (Map.Entry<Integer, DownloadServiceListener> e : mListeners.entrySet()) {
            try {
                e.getValue().onDownloadChange(info);
            } catch (RemoteException ex) {
                // the client process is gone
                mListeners.remove(e.getKey());
                LogUtils.e(TAG, "listener of pid " + e.getKey() + " gone", ex);
            }
        }
    }
}
