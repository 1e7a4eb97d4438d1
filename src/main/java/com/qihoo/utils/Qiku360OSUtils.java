package com.qihoo.utils;

/**
 * Vendor-OS check. This build knows no vendor OS: it answers as on a plain Android device.
 */
public class Qiku360OSUtils {

    public static boolean is360OS() {
        return false;
    }
}
