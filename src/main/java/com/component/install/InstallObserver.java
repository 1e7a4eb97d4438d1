package com.component.install;

import com.qihoo.download.base.QHDownloadResInfo;

/**
 * Told when an install starts, succeeds or fails.
 */
public interface InstallObserver {
    void onInstallStart(String key, QHDownloadResInfo info);

    void onInstallSuccess(String key, QHDownloadResInfo info);

    void onInstallFailed(String key, QHDownloadResInfo info);

    void onStatusRefresh();

    void onStatusClear();
}
