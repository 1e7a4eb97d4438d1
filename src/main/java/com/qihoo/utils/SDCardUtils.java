/*
 * Reports on primary external storage: whether it is emulated on internal storage and whether it
 * is mounted read-write.
 */
package com.qihoo.utils;

import android.os.Environment;

public class SDCardUtils {

    public static boolean isEmulatedExternalStorage() {
        return Environment.isExternalStorageEmulated();
    }

    public static boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
