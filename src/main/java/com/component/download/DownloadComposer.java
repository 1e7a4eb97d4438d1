package com.component.download;

import com.qihoo.download.base.QHDownloadResInfo;

/**
 * Completes a record's fields before it is downloaded.
 */
public interface DownloadComposer {
    void compose(QHDownloadResInfo info);
}
