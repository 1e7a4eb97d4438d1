/*
 * Starts an activity through the given context with the intent as passed, adding nothing to it.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.Intent;

public class BackgroundStartActivity {

    public static void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
