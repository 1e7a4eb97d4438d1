package com.qihoo360.accounts.base.utils;

import com.qihoo.utils.Md5Utils;

/**
 * Stand-in for the account SDK's MD5Util (the account SDK is not available).
 */
public class MD5Util {
    /** MD5 of the UTF-8 text as 32 lower-case hex digits. */
    public static String getMD5code(String text) {
        return Md5Utils.md5(text);
    }
}
