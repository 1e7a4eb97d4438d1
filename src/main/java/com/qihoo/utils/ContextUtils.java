/*
 * Holds an application Context set by init and, when none was set, lazily fetches one through
 * ReflectUtils under a class lock.
 */
package com.qihoo.utils;

import android.content.Context;

import com.qihoo.utils.hideapi.ReflectUtils;

public class ContextUtils {

	private static Context context;

	public static void init(Context context) {
		synchronized (ContextUtils.class) {
			ContextUtils.context = context;
		}
	}

	public static Context getApplicationContext() {
		// Skips the lock once a context is known; if the reflective lookup yields null, the next
		// call tries again.
		if (null != context) {
			return context;
		} else {
			synchronized (ContextUtils.class) {

				if (null == context) {
					context = ReflectUtils.getApplicationContext();
				}

			}
		}
		return context;
	}
}
