/*
 * Current wall-clock time in milliseconds, and in whole seconds with the remainder truncated.
 */
package com.qihoo.utils;

public class TimeUtils {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long currentTimeSecends() {
        return System.currentTimeMillis() / 1000;
    }
}
