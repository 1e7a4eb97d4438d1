package com.qihoo.utils;

public class BatteryUtils {

    /** Charge in percent, 0 when the scale is unknown. */
    public static int getCurCharge(int level, int scale) {
        return scale <= 0 ? 0 : level * 100 / scale;
    }
}
