package com.helper.bootstrap;

import android.content.Context;

import com.norretro.theme.ThemeHelper;

/**
 * Hands the application context to the helpers that keep one (the theme helper) at main-process
 * start.
 */
public class HelperBootstrap {

    public static void init(Context context) {
        ThemeHelper.appContext = context;
    }
}
