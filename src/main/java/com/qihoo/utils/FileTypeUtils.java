package com.qihoo.utils;

public class FileTypeUtils {

    /** Lower-case extension of a path or URL, without the dot; "" when none. */
    public static String getExtName(String path) {
        return path == null ? "" : FileUtils.getFileExtension(path).toLowerCase();
    }
}
