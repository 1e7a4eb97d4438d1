/*
 * Callback for one download record's change and for counts of records by state.
 */
package com.component.download;

import com.qihoo.download.base.QHDownloadResInfo;

public interface DownloadCountListener {
    void onTaskChanged(QHDownloadResInfo info);

    void onCountChanged(int downloading, int paused, int completed, int failed);
}
