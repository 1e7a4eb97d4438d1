package com.component.download;

import com.qihoo.download.base.QHDownloadResInfo;

import java.util.HashMap;

/**
 * Told once the download records are loaded from the database.
 */
public interface DownloadInfoLoadObserver {
    void onDownloadInfoLoaded(HashMap<String, QHDownloadResInfo> infos);
}
