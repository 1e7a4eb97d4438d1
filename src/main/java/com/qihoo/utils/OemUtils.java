/*
 * Exposes one public static flag, false by default, that any caller can change.
 */
package com.qihoo.utils;

public class OemUtils {

    // 游戏中心独立版本
    public static boolean isGameCenterOem = false;

}
