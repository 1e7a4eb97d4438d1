package com.component.download;

import com.qihoo.download.base.QHDownloadResInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * A load observer that takes the loaded records as onInitialized.
 */
public interface DownloadInfoObserver extends DownloadInfoLoadObserver {
    void onInitialized(Map<String, QHDownloadResInfo> infos);

    @Override
    default void onDownloadInfoLoaded(HashMap<String, QHDownloadResInfo> infos) {
        onInitialized(infos);
    }
}
