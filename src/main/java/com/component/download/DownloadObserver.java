package com.component.download;

import com.qihoo.download.base.QHDownloadResInfo;

/**
 * Told, on the main thread, of every status or progress change of a download record.
 */
public interface DownloadObserver {
    void onDownloadChange(QHDownloadResInfo info);
}
