package com.download.client;

import com.component.download.DownloadComposer;
import com.qihoo.download.base.QHDownloadResInfo;

import java.util.List;

/**
 * Lets a download through or stops it before it is queued (2 with the flag TRUE stops it). No
 * rule of the app stops one, so every download passes.
 */
public class DownloadInterceptor {

    public int interceptDownload(QHDownloadResInfo info, Boolean[] cancel) {
        return 0;
    }

    public int interceptComposedDownload(QHDownloadResInfo info, DownloadComposer composer) {
        return 0;
    }

    public int interceptBatchDownload(List<QHDownloadResInfo> list, Boolean[] cancel) {
        return 0;
    }
}
