package com.download.client;

import android.text.TextUtils;

import com.norretro.modulation.template.item.ContentItemTemplate;
import com.product.info.download.DownloadTemplateData;
import com.qihoo.download.base.QHDownloadResInfo;

import java.util.Map;

/**
 * Finds and creates the download record of a list item (or of a package) in DownloadInfoManager.
 * An item's record has the item's download id and keeps the item id as serverId.
 */
public class ResInfoManager {

    /** The newest record of the item id (its serverId). */
    public QHDownloadResInfo getInfo(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        QHDownloadResInfo found = null;
        for (Map.Entry<String, QHDownloadResInfo> entry : DownloadInfoManager.getInstance().getAllDownloadInfos().entrySet()) {
            QHDownloadResInfo info = entry.getValue();
            if (id.equals(info.serverId) && (found == null || info.versionCode > found.versionCode)) {
                found = info;
            }
        }
        return found;
    }

    public QHDownloadResInfo createInfo(ContentItemTemplate item) {
        QHDownloadResInfo info = new QHDownloadResInfo();
        info.downloadId = item.getDownloadId();
        info.serverId = item.getId();
        info.resType = 1;
        info.resPackageName = item.packageName;
        info.versionCode = item.versionCode;
        info.resName = item.softName;
        info.iconUrl = item.logoUrl;
        info.downloadUrl = item.downloadUrl;
        info.fileMd5 = item.apkMd5;
        info.mResSize = item.apkSize;
        info.mTotalBytes = item.apkSize;
        info.needCheckAfterDownload = TextUtils.isEmpty(item.apkMd5) ? 0 : 1;
        return create(info);
    }

    /** Puts the record into DownloadInfoManager, or returns the one held under its id. */
    QHDownloadResInfo create(QHDownloadResInfo info) {
        QHDownloadResInfo exist = DownloadInfoManager.getInstance().getDownloadInfo(info.downloadId);
        if (exist != null) {
            return exist;
        }
        return DownloadInfoManager.getInstance().createDownloadInfo(new DownloadTemplateData(info));
    }

    public QHDownloadResInfo findByPackageName(String packageName) {
        return DownloadInfoManager.getInstance().getLatestByPackage(packageName);
    }
}
