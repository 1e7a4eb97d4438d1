/*
 * Helpers for APK installation. They estimate the free space an install needs from the APK size,
 * report whether an installed package sits under /mnt/asec, and check whether the device can move
 * apps to the SD card. The PM_INSTALL constants hold install-location option strings for callers.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * APK安装工具类
 */
public class InstallUtils {

	public static final String PM_INSTALL_PACKAGE_TO_SDCARD = "-s";
	public static final String PM_INSTALL_PACKAGE_TO_FLASH  = "-f";
	public static final String PM_INSTALL_PACKAGE_TO_DEFAULT = "default";
	
	/**
	 * 根据apk尺寸大小计算apk占用空间
	 * @param store_size
	 * @return long
	 */
	public static long getSpaceForInstall(long store_size) {
		long space = 0;
		long FILE_EXTERN_SPACE = 1 * 1000 * 1000; // 额外需要1M空间
		long FILE_BOUNDARY = 3 * 1000 * 1000;
		long FILE_EXTERN_SPACE_BOUNDARY = 3 * 1000 * 1000;
		long FILE_EXTERN_SPACE_TIME = 2;
		long MAX_FILE_EXTERN_SPACE = 10 * 1000 * 1000;

		// The extra space grows by tier, and every tier adds twice the APK size. Under 3,000,000
		// bytes the extra is 1,000,000, under 10,000,000 it is 3,000,000, and otherwise it is
		// 10,000,000. For example, 5,000,000 bytes needs 3,000,000 + 10,000,000 = 13,000,000.
		if (store_size < FILE_BOUNDARY)
			space = FILE_EXTERN_SPACE + store_size
					* FILE_EXTERN_SPACE_TIME;
		else if (store_size < MAX_FILE_EXTERN_SPACE)
			space = FILE_EXTERN_SPACE_BOUNDARY + store_size
					* FILE_EXTERN_SPACE_TIME;
		else
			space = MAX_FILE_EXTERN_SPACE + store_size
					* FILE_EXTERN_SPACE_TIME;
		return space;
	}
	 
	/**
	 * 判断已安装的APK是否是安装在SDCard中
	 * @param context
	 * @param libName
	 * @return int
	 */
	public static int apkInstalledDst(Context context, String libName) {
		// Returns -1 when the package is missing or has no source path. It returns 2 when the path
		// starts with /mnt/asec and 1 otherwise.
		int dst = -1;
		try {
			// 通过PackageManager拿到最新的ApplicationInfo
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(libName, 0);
			if (pi == null || pi.applicationInfo == null
					|| pi.applicationInfo.publicSourceDir == null) {
				return dst;
			}
			String codePath = pi.applicationInfo.publicSourceDir;
			if (codePath.startsWith("/mnt/asec")) {
				dst = 2;
			} else {
				dst = 1;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return dst;
	}

	/**
	 * 检测安装路径保存是否属于强制移动应用
	 * @return boolean
	 */
	public static boolean isStrictSupportMoveApp() {
		// All three must hold: API level 8 or higher, external storage that is not emulated, and a
		// mounted SD card.
		return isSDKVersionSupportMoveApp()
				&& !SDCardUtils.isEmulatedExternalStorage()
				&& SDCardUtils.isSDCardMounted();
	}

	/**
	 * SDK版本是否支持移动应用
	 * @return boolean
	 */
	public static boolean isSDKVersionSupportMoveApp(){
		// API level 8 is the first level that supports installing apps on external storage.
		return Build.VERSION.SDK_INT >= 8;
	}
	/**
	 * 是否显示安装路径设置
	 * @return boolean
	 */
	public static boolean isHideInstallPathSeting(){
		// Always false, so callers never treat the install path setting as hidden.
		return false;
	}
	
}
