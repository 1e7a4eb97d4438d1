package com.product.info.download;

import com.component.factory.ComponentFactory;
import com.download.client.DownloadInfoManager;
import com.qihoo.download.base.QHDownloadResInfo;

/**
 * Record-side effects of an installed package.
 */
public class DownloadInfoHelper {

    public static final int INSTALL_STATUS_INSTALLED = 206;

    /** Marks the record installed, stores it and tells the install observers. */
    public static void onInstalled(QHDownloadResInfo info) {
        DownloadInfoManager.getInstance().setInstallStatus(info, INSTALL_STATUS_INSTALLED);
        DownloadInfoManager.getInstance().updateDownloadInfo2(info);
        ComponentFactory.installObservers.notifySuccess(info);
    }
}
