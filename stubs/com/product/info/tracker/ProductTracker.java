package com.product.info.tracker;

import com.qihoo.utils.LogUtils;

/**
 * Stand-in for the analytics SDK (no analytics server here): events are only written to the log.
 * The one tracker for the app: the callers that imported it as com.product.info.track and
 * com.product.info.tracking use this class.
 */
public class ProductTracker {

    private static final String TAG = "ProductTracker";

    public static void init() {
        LogUtils.d(TAG, "tracker stand-in started");
    }

    public static void trackOpen(Object resInfo, String packageName) {
        LogUtils.d(TAG, "open " + packageName);
    }

    public static void trackEvent(String category, String event) {
        LogUtils.d(TAG, category + " " + event);
    }

    public static void trackEventValue(String category, String event, String value) {
        LogUtils.d(TAG, category + " " + event + " " + value);
    }
}
