package com.qihoo.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 启动Activity回调接口
 */
public interface IStartActivityCallback {
	
	/**
	 * 启动pluginInstallActivity
	 * @param context
	 * @param intent
	 * @return boolean
	 */
	boolean startpluginInstallActivity(Context context, Intent intent);
	
}
