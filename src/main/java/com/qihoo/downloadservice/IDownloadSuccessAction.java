package com.qihoo.downloadservice;

import com.qihoo.download.base.QHDownloadResInfo;

/**
 * Run when a download has finished.
 */
public interface IDownloadSuccessAction {
    void onDownloadSuccess(QHDownloadResInfo info);
}
