/*
 * Builds app storage paths: the private files directory, created if missing, with a temp
 * subdirectory used when there is no context; and paths under the primary external storage
 * directory.
 */
package com.qihoo.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtils {

    /** The app's private data directory (/data/data/&lt;package&gt;/files). */
    public static String getDataDataProductPath() {
        Context context = ContextUtils.getApplicationContext();
        File dir = context != null ? context.getFilesDir()
                : new File(System.getProperty("java.io.tmpdir"), "gamestore-data");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The external data directory of a package: &lt;sdcard&gt;/Android/data/&lt;package&gt;. */
    public static String getSDCardDataPath(String packageName) {
        // Plain string join: the directory is neither created nor checked.
        return getSDCardPath() + "/Android/data/" + packageName;
    }
}
