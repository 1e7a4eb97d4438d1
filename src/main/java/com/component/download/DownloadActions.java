package com.component.download;

import com.qihoo.download.base.QHDownloadResInfo;

/**
 * Starts and pauses downloads for the UI.
 */
public interface DownloadActions {
    void start(QHDownloadResInfo info, String from);

    void pause(QHDownloadResInfo info);
}
