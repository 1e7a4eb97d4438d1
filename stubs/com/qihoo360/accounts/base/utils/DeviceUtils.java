package com.qihoo360.accounts.base.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the account SDK's DeviceUtils (the account SDK is not available).
 */
public class DeviceUtils {
    /** The device's Android id, or "" when it has none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
