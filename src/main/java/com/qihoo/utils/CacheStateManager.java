/*
 * Sums the cache sizes of installed apps through hidden package-manager calls and can then ask the
 * system to free storage. Both hidden calls report back through binder observer callbacks, so each
 * method blocks on an AsyncToSync: pause() is called before the call starts, the callback calls
 * resume() in a finally block, and the caller then waits in callWait(). getCacheStat queries
 * packages one at a time through getPackageStats and, only when asked, calls cleanCache once after
 * the loop.
 */
package com.qihoo.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.StatFs;

import com.qihoo.utils.hideapi.HideApiHelper;
import com.qihoo.utils.hideapi.aidl.IPackageDataObserver;
import com.qihoo.utils.hideapi.aidl.IPackageStatsObserver;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CacheStateManager {
	/**
	 * Returns the total cacheSize in bytes over installed packages, measured before any cleaning.
	 * Packages whose stats come back null add nothing, and a null package list gives 0 and skips
	 * cleaning entirely.
	 */
	public static long getCacheStat(Context context, final boolean remove) {
		List<PackageInfo> list = ApkUtils.getInstalledApps(context);
		long sum = 0L;
		if (list != null) {
			for (PackageInfo info : list) {
				PackageStats packageStats = getPackageStats(context,
						info.packageName);
				if (packageStats != null) {
					sum += packageStats.cacheSize;
				}
			}
			if (remove) {
				cleanCache(context);
			}
		}
		return sum;
	}

	public static PackageStats getPackageStats(Context context,
			final String packageName) {
		final AsyncToSync asyncToSync = new AsyncToSync();
		final AtomicReference<PackageStats> statsRef = new AtomicReference<PackageStats>();
		asyncToSync.pause();
		try {

			HideApiHelper.getPackageSizeInfo(context.getPackageManager(),
					packageName, new IPackageStatsObserver.Stub() {

						@Override
						public void onGetStatsCompleted(PackageStats stats,
								boolean succeeded){
							// resume() sits in finally so the waiting caller is released on both
							// outcomes; an unsuccessful callback leaves statsRef null.
							try {
								if (succeeded) {
									statsRef.set(stats);
								} 
							} finally {
								asyncToSync.resume();
							}
						}

					});
			asyncToSync.callWait();

		} catch (Throwable e) {
			if(LogUtils.isEnable()) {
				e.printStackTrace();
			}
		}
		return statsRef.get();

	}

	public static boolean cleanCache(Context context) {
		final AsyncToSync asyncToSync = new AsyncToSync();
		final AtomicBoolean hd = new AtomicBoolean();
		asyncToSync.pause();
		android.os.StatFs localStatFs = new android.os.StatFs(Environment
				.getDataDirectory().toString());
		// i is held as a long so the product below is computed in long arithmetic; 1,000,000
		// blocks of 4096 bytes gives 4,096,000,000, which would overflow an int.
		long i = localStatFs.getBlockSize();
		// The request equals the whole size of the data partition, a target that cannot be met
		// while any data is stored.
		long desiredFreeStorage = localStatFs.getBlockCount() * i;

		HideApiHelper.freeStorageAndNotify(context.getPackageManager(),
				desiredFreeStorage, new IPackageDataObserver.Stub() {
					@Override
					public void onRemoveCompleted(String packageName,
							boolean succeeded){
						try {
							if (succeeded) {
								hd.set(succeeded);
							} 
						} finally {
							asyncToSync.resume();
						}
					}
				});
		asyncToSync.callWait();
		// True only when the callback reported success; unlike getPackageStats, exceptions here
		// reach the caller.
		return hd.get();
	}



}
