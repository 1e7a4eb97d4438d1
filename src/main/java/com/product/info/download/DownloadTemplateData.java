package com.product.info.download;

import com.norretro.modulation.template.data.TemplateData;
import com.qihoo.download.base.QHDownloadResInfo;

/**
 * Template data that carries the download record to create: what
 * DownloadInfoManager.createDownloadInfo builds a record from when a list item or a URL is
 * downloaded.
 */
public class DownloadTemplateData extends TemplateData {
    public final QHDownloadResInfo info;

    public DownloadTemplateData(QHDownloadResInfo info) {
        this.info = info;
    }
}
