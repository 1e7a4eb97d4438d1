package com.qihoo.utils.crash;

import android.util.Log;

/**
 * Records caught faults. Crash upload is the maker's service and is not part of this build: faults are only logged.
 */
public class CrashHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void tryCatch(Throwable t) {
        tryCatch(t, null);
    }

    public void tryCatch(Throwable t, String extra) {
        Log.w(TAG, extra == null ? "caught" : extra, t);
    }
}
