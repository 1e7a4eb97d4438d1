package com.qihoo.download;

import com.qihoo.download.base.DownloadResInfo;

/**
 * What a P2pDownLoadThread reports while it runs one download.
 */
public interface IDownloadDelegate {
    void onStartDownload(DownloadResInfo resInfo);

    /** both resInfo.mCurrentBytes and resInfo.mTotalBytes are set before this call; read them there */
    void onProgressChanged(DownloadResInfo resInfo, long first, long second);

    /** true: stop the download (it ends with 189 so that it can be retried another way) */
    boolean onServerResponse(DownloadResInfo resInfo, String contentType, long serverLen);

    void onStatusChanged(DownloadResInfo resInfo, boolean waitingForPhone, boolean phoneIdle);

    /** 0 = go on, else the status the download ends with */
    int onCurrentNetworkChanged(DownloadResInfo resInfo);

    void onDownloadSucceed(DownloadResInfo resInfo, String errorInfo, String localErrorInfo, String params,
                           boolean p2p, boolean tfw, int stopReason, boolean failed);

    void onExit(DownloadResInfo resInfo, String errorInfo, String localErrorInfo, String params, boolean p2p, int stopReason);

    String getUserAgent(DownloadResInfo resInfo);
}
