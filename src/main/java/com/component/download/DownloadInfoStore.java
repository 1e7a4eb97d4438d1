/*
 * Contract for reading, creating, saving and deleting the main process's download records, with
 * observers that hear when the records finish loading.
 */
package com.component.download;

import com.norretro.modulation.template.data.TemplateData;
import com.qihoo.download.base.QHDownloadResInfo;

import java.util.Map;

/**
 * The main process's store of download records.
 */
public interface DownloadInfoStore {
    Map<String, QHDownloadResInfo> getAllDownloadInfos();

    QHDownloadResInfo getDownloadInfo(String downloadId);

    int getInstallStatus(QHDownloadResInfo info);

    QHDownloadResInfo getLatestByPackage(String packageName);

    QHDownloadResInfo getByDownloadUrl(String downloadUrl);

    QHDownloadResInfo getByIdAndVersion(String resId, int version);

    QHDownloadResInfo createDownloadInfo(TemplateData template);

    void deleteDownloadInfo(String downloadId);

    QHDownloadResInfo saveDownloadInfo(QHDownloadResInfo info);

    void updateDownloadInfo2(QHDownloadResInfo info);

    /**
     * Takes the load observer type, so a DownloadInfoObserver also fits and gets the records
     * through onInitialized.
     */
    void addObserver(DownloadInfoLoadObserver observer);

    void removeObserver(DownloadInfoLoadObserver observer);
}
