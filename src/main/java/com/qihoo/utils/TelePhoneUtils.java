package com.qihoo.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelePhoneUtils {

    /** No call ringing or going on; true when the call state can't be read. */
    public static boolean isPhoneIdle(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return true;
        }
    }

    /** Blocks until no call is going on. */
    public static void WaitPhoneUntilIdle(Context context) {
        while (!isPhoneIdle(context)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
