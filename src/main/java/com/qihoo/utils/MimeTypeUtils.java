package com.qihoo.utils;

import android.webkit.MimeTypeMap;

public class MimeTypeUtils {

    /** MIME type of a file extension; APKs get the installer's type; unknown gives "*&#47;*". */
    public static String getMimeType(String ext) {
        if (ext == null) {
            return "*/*";
        }
        ext = ext.toLowerCase();
        if ("apk".equals(ext)) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "*/*" : type;
    }
}
