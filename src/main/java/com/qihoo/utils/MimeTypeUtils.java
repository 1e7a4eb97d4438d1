package com.qihoo.utils;

public class MimeTypeUtils {

    /** MIME type of a file extension, from the table in MimeTypeList; unknown gives "*&#47;*". */
    public static String getMimeType(String ext) {
        for (MimeTypeList.MimeType type : MimeTypeList.mimeTypeList) {
            if (type.fileExtension.equals(ext)) {
                return type.mimeType;
            }
        }
        return "*/*";
    }
}
