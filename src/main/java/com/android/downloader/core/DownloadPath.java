/*
 * Works out where downloaded files go on disk and removes old ones. getSavePath joins
 * getDownloadDir with a name built from the record, and getDownloadDir creates the folder on every
 * call. deleteOldDownloadFile scans that same folder and removes each regular file last modified
 * more than OLD_FILE_MS (14 days) ago.
 */
package com.android.downloader.core;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.FileUtils;

import java.io.File;

/**
 * The folder downloads are saved in (the app's external files "download" folder, else its
 * internal one) and the file name a record gets there.
 */
public class DownloadPath {

    /** Files untouched this long are stale. */
    private static final long OLD_FILE_MS = 14L * 24 * 60 * 60 * 1000;

    public static String getDownloadDir() {
        Context context = ContextUtils.getApplicationContext();
        File dir = context.getExternalFilesDir("download");
        // getExternalFilesDir returns null when external storage is not available, so the folder
        // is placed under internal storage instead.
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        // The folder is made before returning, so callers can write into the path at once.
        FileUtils.makeDir(dir.getAbsolutePath());
        return dir.getAbsolutePath();
    }

    public static String getSavePath(QHDownloadResInfo info) {
        String name;
        // A packaged resource is named by package and version, e.g. "com.a.b" with versionCode 12
        // gives "com.a.b_12". Otherwise the name is the hex hash of the URL, and String.valueOf
        // turns a null URL into "null" rather than throwing.
        if (!TextUtils.isEmpty(info.resPackageName)) {
            name = info.resPackageName + "_" + info.versionCode;
        } else {
            name = Integer.toHexString(String.valueOf(info.downloadUrl).hashCode());
        }
        String ext = ".apk";
        // Types 1 and 8 keep ".apk". Other types take the extension FileUtils finds in the URL
        // with its query cut off first, or no extension at all.
        if (info.resType != 1 && info.resType != 8) {
            String url = info.downloadUrl;
            int q = url == null ? -1 : url.indexOf('?');
            String urlExt = FileUtils.getFileExtension(q >= 0 ? url.substring(0, q) : url);
            ext = TextUtils.isEmpty(urlExt) ? "" : "." + urlExt;
        }
        return getDownloadDir() + File.separator + name + ext;
    }

    public static void deleteOldDownloadFile() {
        File[] files = new File(getDownloadDir()).listFiles();
        // listFiles returns null when the folder cannot be read.
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            // Directories are skipped; only plain files past the age limit are deleted.
            if (file.isFile() && now - file.lastModified() > OLD_FILE_MS) {
                file.delete();
            }
        }
    }
}
