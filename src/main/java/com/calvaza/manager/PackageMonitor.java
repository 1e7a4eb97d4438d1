/*
 * Listens for package add, remove and replace broadcasts and applies each one to the
 * LocalApkManager's installed-app map, then tells the manager's observers and ApkInfoManager.
 * LocalApkManager creates this monitor and calls registerReceiver once its first load finishes,
 * and the receiver is registered on the application context. An add reads a fresh PackageInfo from
 * the package manager, and a removal drops the map entry by package name.
 */
package com.calvaza.manager;

import android.text.TextUtils;

import com.component.factory.ComponentFactory;
import com.product.info.base.LocalApkInfo;
import com.product.info.download.DownloadInfoHelper;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.ApkUtils;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.IntentUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.Qiku360OSUtils;
import com.qihoo.utils.SafetyFieldUtils;
import com.qihoo.utils.crash.CrashHandler;

public class PackageMonitor {

    /**
     * Uses LocalApkManager's class name, so both classes log under one tag.
     */
    private static String TAG = LocalApkManager.class.getSimpleName();

    LocalApkManager manager;

    public PackageMonitor(LocalApkManager manager) {
        this.manager = manager;
    }

    public void registerReceiver() {
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context,
                                  android.content.Intent intent) {
                String fun = intent.getAction();
                String uri = intent.getDataString();
                if (TextUtils.isEmpty(uri)) {
                    return;
                }
                // The data string has the form package:<name>; taking everything after the first
                // colon turns package:com.example.app into com.example.app.
                final String packageName = uri.substring(uri.indexOf(':') + 1);
                // Changes to this app's own package are ignored.
                if (context.getPackageName().equals(packageName)) {
                    return;
                }
                LogUtils.d(TAG, "onReceive " + IntentUtils.intentToString(intent));
                switch (fun) {
                    case android.content.Intent.ACTION_PACKAGE_ADDED: {
                        // An add that is part of an update is skipped here and handled once by the
                        // REPLACED branch, so a replacement is not reported twice.
                        if (intent.getBooleanExtra(android.content.Intent.EXTRA_REPLACING, false)) {
                            break;
                        }
                        addApk(packageName, intent,
                                1, uri);
                        if (Qiku360OSUtils.is360OS()) {
                            SafetyFieldUtils.refreshSafetyCacheStatus(context, packageName);
                        }
                    }
                    break;

                    case android.content.Intent.ACTION_PACKAGE_REMOVED: {
                        // The removal half of an update is skipped in the same way, so the entry
                        // stays in the map.
                        if (intent.getBooleanExtra(android.content.Intent.EXTRA_REPLACING, false)) {
                            break;
                        }
                        removeApk(packageName);
                        // removeApk runs first, so observers see the map without the package; type
                        // 3 marks a removal, and no PackageInfo is passed.
                        manager.notifyPackageChanged2(3,
                                intent, null, packageName);
                        if (Qiku360OSUtils.is360OS()) {
                            SafetyFieldUtils.refreshSafetyCacheStatus(context, packageName);
                        }
                    }
                    break;

                    case android.content.Intent.ACTION_PACKAGE_REPLACED: {
                        // Only replacements flagged with EXTRA_REPLACING are handled, and they are
                        // reported as type 2.
                        if (!intent.getBooleanExtra(android.content.Intent.EXTRA_REPLACING, false)) {
                            break;
                        }
                        addApk(packageName, intent,
                                2,
                                uri);
                    }
                    break;
                }
            }
        };

        LogUtils.d(TAG, "registerPackageReceiver");
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addDataScheme("package");
        filter.addAction(android.content.Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(android.content.Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(android.content.Intent.ACTION_PACKAGE_REPLACED);

        ContextUtils.getApplicationContext().registerReceiver(
                receiver, filter);
    }

    /**
     * Builds a new LocalApkInfo from the package manager and overwrites any map entry under its
     * key. It then notifies observers with the given type, informs ApkInfoManager and marks a
     * matching download record as installed. If the package manager returns no PackageInfo, the
     * failure is reported through CrashHandler and nothing changes.
     */
    private void addApk(final String packageName,
                        android.content.Intent intent, int packageAddedReplaced,
                        String uri) {
        LocalApkInfo appInfo = new LocalApkInfo();
        android.content.pm.PackageInfo packageInfo =
                ApkUtils.getInstalledApp(ContextUtils.getApplicationContext(),
                        packageName, 64);
        if (packageInfo == null) {
            CrashHandler.getInstance().tryCatch(new RuntimeException("addOneApk"), "addOneApk packageInfo == null " + packageName + " " + uri);
            return;
        }
        appInfo.initFromPackageInfo(packageInfo);
        manager.installedApps.put(appInfo.getKey(), appInfo);
        manager.notifyPackageChanged2(packageAddedReplaced, intent,
                appInfo.packageInfo, appInfo.packageInfo.packageName);
        ApkInfoManager.getInstance().onPackageInstalled(packageAddedReplaced, packageName, manager);

        // Only a download record that matches the package name is updated.
        QHDownloadResInfo resInfo = ComponentFactory.downloads.findByPackageName(packageName);
        if (resInfo != null) {
            DownloadInfoHelper.onInstalled(resInfo);
        }
    }

    /**
     * The map entry is removed before ApkInfoManager hears of the removal.
     */
    public void removeApk(String packageName) {
        manager.installedApps.remove(packageName);
        ApkInfoManager.getInstance().onPackageRemoved(packageName, manager);
    }
}
