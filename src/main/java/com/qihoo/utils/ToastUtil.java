/*
 * Shows toasts from any thread by posting their creation to the UI thread through ThreadUtils.
 */
package com.qihoo.utils;

import android.content.Context;
import android.widget.Toast;

import com.qihoo.utils.thread.ThreadUtils;

public class ToastUtil {

    /**
     * A null context is ignored, so no toast is posted.
     */
    public static void show(final Context context, final CharSequence text, final int duration) {
        if (context == null) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> Toast.makeText(context, text, duration).show());
    }

    public static void show(Context context, int resId, int duration) {
        if (context != null) {
            // The resource text is resolved on the calling thread before posting.
            show(context, context.getText(resId), duration);
        }
    }

    public static void showShort(Context context, CharSequence text) {
        show(context, text, Toast.LENGTH_SHORT);
    }
}
