/*
 * Gives components the application context, read from ContextUtils on each call rather than
 * cached.
 */
package com.component.factory;

import android.content.Context;

import com.qihoo.utils.ContextUtils;

/**
 * The application context for components.
 */
public class ContextProvider {
    public static Context getContext() {
        return ContextUtils.getApplicationContext();
    }
}
