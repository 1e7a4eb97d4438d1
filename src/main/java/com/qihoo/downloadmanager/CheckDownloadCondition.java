package com.qihoo.downloadmanager;

import android.text.TextUtils;

import com.android.downloader.core.DownloadPath;
import com.qihoo.utils.InstallUtils;

import java.io.File;

/**
 * Checks whether a file of the given size fits on the volume of its save path.
 */
public class CheckDownloadCondition {

    public static final int DISK_OK = 0;
    public static final int DISK_FULL = 1;

    /** 0 when the volume of savePath has room for size (with the installer's margin), else 1. */
    public static int checkDisk(String savePath, long size) {
        File dir = TextUtils.isEmpty(savePath) ? new File(DownloadPath.getDownloadDir()) : new File(savePath).getParentFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return DISK_FULL;
        }
        long free = dir.getUsableSpace();
        return free >= InstallUtils.getSpaceForInstall(Math.max(0, size)) ? DISK_OK : DISK_FULL;
    }
}
