package com.qihoo.download.base;

/**
 * One download as the engine sees it: what to fetch, where to save it, its progress and status,
 * and the control (2 = cancel, 3 = pause) that the download process sets while it runs.
 */
public class DownloadResInfo {
    public static final int CONTROL_RUN = 0;
    public static final int CONTROL_CANCEL = 2;
    public static final int CONTROL_PAUSE = 3;

    public String downloadUrl;
    public String savePath;
    public volatile int mStatus;
    public int mDownloadTimes;
    /** engine task id while the engine holds the task; -1 when none (not persisted) */
    public int mTaskID = -1;
    public volatile long mCurrentBytes;
    public long mTotalBytes;
    public long mResSize;
    public long mP2PDownloadLen;
    public boolean usingTFWModel;
    private int control = CONTROL_RUN;

    public synchronized int syncGetControl() {
        return control;
    }

    public synchronized void syncSetControl(int control) {
        this.control = control;
    }

    public synchronized void syncSetStatus(int status) {
        mStatus = status;
    }

    public String getRealDownloadUrl() {
        return downloadUrl;
    }
}
