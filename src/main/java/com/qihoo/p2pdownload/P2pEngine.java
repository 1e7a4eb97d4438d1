/*
 * Sets up one shared Engine per process and offers helpers that check for or remove a download
 * path and its side files.
 */
package com.qihoo.p2pdownload;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.pdown.taskmgr.Engine;
import com.qihoo.utils.DeviceUtils;
import com.qihoo.utils.EncodeUtils;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.LogUtils;

public class P2pEngine {
    private static final String TAG = "P2pEngine";
	public static volatile Engine mEngine = null;
	private static volatile boolean bInitialized = false;

	public static void initP2pEngine(Context context, String mTempDir) {
		// Fast exit once initialised; the volatile flag makes a finished init visible to other
		// threads without taking the lock.
		if (bInitialized) {
			return;
		}
		synchronized (P2pEngine.class) {
			// Checked again under the class lock so two racing callers cannot both call Init.
			if (mEngine == null) {
				String userAgent = EncodeUtils.encodeAsUtf8( DeviceUtils.getVersionName(context));
				mEngine = Engine.getEngineInstance();
				LogUtils.d(TAG, "p2pEngine init begin path: "+mTempDir);

				if (LogUtils.isEnable()) {
					mEngine.Init(mTempDir, true, userAgent,context);
				} else {
					mEngine.Init(mTempDir, false, userAgent,context);
				}
				bInitialized = true;
				LogUtils.d(TAG, "p2pEngine init end path: "+mTempDir);

			}
		}
	}

	public static void deleteTempFiles(String path){
		if(!TextUtils.isEmpty(path)){
			FileUtils.deleteFile(path);
			// Removes the path plus its .temp, .temp! and .ok companions, while hasTempFiles
			// checks only the path, .temp and .ok.
			FileUtils.deleteFile(path+".temp");
			FileUtils.deleteFile(path+".temp!");
			FileUtils.deleteFile(path+".ok");
		}
	}

	public static boolean hasTempFiles(String path){
		if(!TextUtils.isEmpty(path)){
			return FileUtils.pathFileExist(path)||FileUtils.pathFileExist(path+".temp")||FileUtils.pathFileExist(path+".ok");
		}
		return false;
	}
}
