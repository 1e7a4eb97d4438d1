/*
 * Keeps an in-memory map of installed apps, keyed by each LocalApkInfo's key, and answers
 * installed, version, label and icon queries from it. Construction posts a load to a worker
 * thread, and the load reports back through the listener callbacks. The simple-info callback fills
 * the map and marks it loaded. The uninstall and full-info callbacks merge richer data into
 * existing entries. The first completed load notifies observers and registers the package
 * broadcast receiver, which then keeps the map current through PackageMonitor and passes each
 * change on to the same observers.
 */
package com.calvaza.manager;

import android.text.TextUtils;

import com.component.factory.ComponentFactory;
import com.component.factory.ContextProvider;
import com.component.m.PackageObserver;
import com.component.m.InstalledAppProvider;
import com.product.info.base.LocalApkInfo;
import com.qihoo.utils.ApkUtils;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.LogUtils;
import com.qihoo.utils.PredicateUtils;
import com.qihoo.utils.Qiku360OSUtils;
import com.qihoo.utils.SafetyFieldUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理应用安装 卸载等的观察者
 */
public class LocalApkManager implements ApkInfoManager.Listener, InstalledAppProvider {

    private static String TAG = LocalApkManager.class.getSimpleName();
    /**
     * Loading starts at once but runs asynchronously, so isLoaded stays false and getPackageInfo
     * falls back to the package manager until the first callback arrives.
     */
    public LocalApkManager() {
        scheduleLoad();
    }

    private void scheduleLoad() {
        // The listener is this instance, so the load results arrive in the on*Loaded callbacks
        // below.
        ComponentFactory.threads.worker.postTask(new Runnable() {
            @Override
            public void run() {
                ApkInfoManager.getInstance().load(LocalApkManager.this);
            }
        });
    }

    @Override
    public boolean isInstalled(final String packageName) {
        return checkInstalled(packageName, 0, false);
    }

    @Override
    public boolean isInstalledVersion(final String packageName, final int version) {
        return checkInstalled(packageName, version, true);
    }

    @Override
    public boolean checkInstalled(String packageName, final int version, boolean match) {
        boolean installed = false;
        if (!TextUtils.isEmpty(packageName)) {
            // Goes through getPackageInfo, so once loading is done only packages in the map are
            // seen.
            android.content.pm.PackageInfo pi = getPackageInfo(packageName);
            if ((pi != null) && (match && (pi.versionCode == version)) || (!match && pi != null && pi.versionCode >= version)) {
                installed = true;
            }
            if (!installed && pi != null && ApkUtils.isSystemApp(pi.applicationInfo)) {
                installed = true;
            }
            if (!installed && Qiku360OSUtils.is360OS()) {
                installed = SafetyFieldUtils.isInstallFor360OS(packageName, ContextProvider.getContext());
            }
        }
        return installed;
    }

    @Override
    public com.product.info.base.LocalApkInfo getInstalledApp(final String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "getInstalledApp packageName=" + packageName);
        }
        if (loaded) {
            com.product.info.base.LocalApkInfo installedApp = installedApps.get(packageName);
            if (installedApp == null) {
                installedApp = installedApps.get(packageName);
            }
            if (installedApp != null) {
                return installedApp;
            }
        }
        return null;
    }

    @Override
    public android.content.pm.PackageInfo getPackageInfo(final String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        if (LogUtils.isEnable()) {
            LogUtils.d(TAG, "getInstalledApp packageName=" + packageName);
        }
        if (loaded) {
            com.product.info.base.LocalApkInfo installedApp = installedApps.get(packageName);
            if (installedApp == null) {
                installedApp = installedApps.get(packageName);
            }
            if (installedApp != null) {
                return installedApp.packageInfo;
            }
        } else {
            android.content.pm.PackageInfo packageInfo = ApkUtils.getInstalledApp(ContextUtils.getApplicationContext(), packageName);
            if (packageInfo != null) {
                // When the reported version code fails ApkUtils.isVerValid, it is replaced by one
                // read through ApkUtils.getApkVersionCode before the PackageInfo is returned.
                if (!ApkUtils.isVerValid(packageInfo.versionCode)) {
                    ContextUtils.getApplicationContext().getPackageManager();
                    packageInfo.versionCode = ApkUtils.getApkVersionCode(packageInfo, 512, null);
                }
            }
            return packageInfo;
        }
        return null;
    }

    /**
     * Keyed by LocalApkInfo.getKey(); it is public so PackageMonitor can add and remove entries
     * directly. As a ConcurrentHashMap it can be iterated while other code puts or removes
     * entries, without a ConcurrentModificationException.
     */
    public final Map<String, com.product.info.base.LocalApkInfo> installedApps = new ConcurrentHashMap<>();

    @Override
    public Map<String, com.product.info.base.LocalApkInfo> getInstalledApps() {
        // This is a read-only view rather than a copy, so later changes to the map show through
        // it.
        return Collections.unmodifiableMap(installedApps);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Set from false to true once, in onSimpleInfoLoaded, and never reset.
     */
    private boolean loaded = false;

    @Override
    public List<LocalApkInfo> getInstalledSystemApps() {
        Map<String, LocalApkInfo> installedApps = this.getInstalledApps();
        LogUtils.d(TAG, "getInstalledSystemApks begin " + installedApps.size());
        List<LocalApkInfo> appInfos = new ArrayList<>();
        for (Map.Entry<String, LocalApkInfo> entry : installedApps.entrySet()) {
            if (entry != null) {
                LocalApkInfo info = entry.getValue();
                if (info != null && info.packageInfo != null && info.packageInfo.applicationInfo != null && info.systemApp && info.showAsSystem) {
                    LogUtils.d(TAG, "getInstalledSystemApks " + info.appName);
                    appInfos.add(entry.getValue());
                }
            }
        }
        LogUtils.d(TAG, "getInstalledSystemApks end " + appInfos.size());
        return appInfos;
    }

    @Override
    public List<LocalApkInfo> getInstalledNonSystemApps() {
        Map<String, LocalApkInfo> installedApps = this.getInstalledApps();
        LogUtils.d(TAG, "getInstalledNonSystemApks begin " + installedApps.size());
        List<LocalApkInfo> appInfos = new ArrayList<>();
        for (Map.Entry<String, LocalApkInfo> entry : installedApps.entrySet()) {
            if (entry != null) {
                LocalApkInfo info = entry.getValue();
                if (info != null && info.packageInfo != null && info.packageInfo.applicationInfo != null && !info.systemApp) {
                    LogUtils.d(TAG, "getInstalledNonSystemApks " + info.appName);
                    appInfos.add(entry.getValue());
                }
            }
        }
        LogUtils.d(TAG, "getInstalledNonSystemApks end " + appInfos.size());
        return appInfos;
    }

    @Override
    public String getAppLabel(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        com.product.info.base.LocalApkInfo info = this.installedApps.get(packageName);
        if (info != null && !TextUtils.isEmpty(info.label)) {
            return info.label;
        }
        return null;
    }

    @Override
    public String getAppIconUrl(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        com.product.info.base.LocalApkInfo info = this.installedApps.get(packageName);
        if (info != null && !TextUtils.isEmpty(info.iconUrl)) {
            return info.iconUrl;
        }
        return null;
    }

    /**
     * A plain ArrayList with no locking; each add, remove and notify path runs
     * PredicateUtils.safeCheckUIThread first.
     */
    private final List<PackageObserver> observers = new ArrayList<PackageObserver>();

    @Override
    public void addObserver(PackageObserver observer) {
        PredicateUtils.safeCheckUIThread("addObserver");
        // Null and duplicate observers are ignored, so an observer is notified at most once per
        // event.
        if (null != observer && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void removeObserver(PackageObserver observer) {
        PredicateUtils.safeCheckUIThread("deleteObserver");
        if (null != observer) {
            observers.remove(observer);
        }
    }

    @Override
    public void onSimpleInfoLoaded(final List<LocalApkInfo> infos) {
        try {
            for (LocalApkInfo info : infos) {
                if (info != null && !TextUtils.isEmpty(info.getKey())) {
                    if (!TextUtils.isEmpty(info.getKey())) {
                        try {
                            LogUtils.d(TAG, "onLoadAllApkSimpleInfoFinish " + info.getKey() + " " + info.packageInfo.versionName + " " + info.packageInfo.versionCode);
                            installedApps.put(info.getKey(), info);
                        } catch (ArrayStoreException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (ApkUtils.isApkInstalled(ContextUtils.getApplicationContext(),
                                info.packageInfo.packageName)) {
                            installedApps.put(info.getKey(), info);
                        } else {
                            PredicateUtils.safeCheck(false, "onLoadAllApkSimpleInfoFinish " + info.packageInfo.packageName);
                        }
                    }
                } else {
                    PredicateUtils.safeCheck(false);
                }
            }
        } finally {
            // The finally block marks the data loaded and notifies even if storing an entry
            // throws. The loaded check limits notifyLoaded, and so receiver registration, to the
            // first call.
            if (!loaded) {
                loaded = true;
                notifyLoaded();
            }
        }
    }

    /**
     * Observers hear onDataLoaded before the receiver is registered, so package broadcasts start
     * updating the map only after the initial snapshot is in place.
     */
    private void notifyLoaded() {
        PredicateUtils.safeCheckUIThread("onLoadData");
        for (PackageObserver observer : observers) {
            observer.onDataLoaded();
        }

        packageMonitor.registerReceiver();
    }

    @Override
    public void onUninstallInfoLoaded(List<LocalApkInfo> infos) {
        for (LocalApkInfo info : infos) {
            if (info != null && !TextUtils.isEmpty(info.getKey())) {
                final String uniqueID = info.packageInfo.packageName;
                if (!TextUtils.isEmpty(uniqueID)) {
                    LocalApkInfo appInfo = installedApps.get(info.packageInfo.packageName);
                    if (appInfo != null) {
                        LogUtils.d(TAG, "onLoadAllUninstallInfoFinish " + uniqueID + " " + appInfo.packageInfo.versionName + " " + appInfo.packageInfo.versionCode);
                        appInfo.merge(info);
                    } else {
                        if (ApkUtils.isApkInstalled(ContextUtils.getApplicationContext(),
                                info.packageInfo.packageName)) {
                            installedApps.put(info.getKey(), info);
                        }
                    }
                }
            } else {
                PredicateUtils.safeCheck(false);
            }
        }

        PredicateUtils.safeCheckUIThread("onLoadAllUninstallInfoFinish");
        for (PackageObserver observer : observers) {
            observer.onUninstallDataLoaded();
        }
    }

    @Override
    public void onFullInfoLoaded(List<LocalApkInfo> infos, boolean isSync) {
        for (LocalApkInfo info : infos) {
            if (info != null && !TextUtils.isEmpty(info.getKey())) {
                final String uniqueID = info.packageInfo.packageName;
                if (!TextUtils.isEmpty(uniqueID)) {
                    LocalApkInfo appInfo = installedApps.get(info.packageInfo.packageName);
                    if (appInfo != null) {
                        LogUtils.d(TAG, "onLoadAllApkFullInfoFinish " + uniqueID + " " + appInfo.packageInfo.versionName + " " + appInfo.packageInfo.versionCode);
                        appInfo.merge(info);
                    } else {
                        LogUtils.d(TAG, "onLoadAllApkFullInfoFinish " + uniqueID);
                        if (ApkUtils.isApkInstalled(ContextUtils.getApplicationContext(),
                                info.packageInfo.packageName)) {
                            installedApps.put(info.getKey(), info);
                        }
                    }
                }
            } else {
                PredicateUtils.safeCheck(false);
            }
        }

        if (isSync) {
            ApkInfoManager.getInstance().saveFullInfos(infos);
        }
    }

    @Override
    public void putApp(final com.product.info.base.LocalApkInfo info) {
        AppEnv.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                installedApps.put(info.getKey(), info);
                ApkInfoManager.getInstance().saveInstalledApps(installedApps);
            }
        });

    }

    @Override
    public void onAppRemoved2(final String packageName) {
        AppEnv.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ApkInfoManager.getInstance().saveInstalledApps(installedApps);
            }
        });
    }

    /**
     * The type comes from PackageMonitor: 1 for a fresh install, 2 for a replacement and 3 for a
     * removal, in which case pi is null.
     */
    public void notifyPackageChanged2(int type, android.content.Intent intent, android.content.pm.PackageInfo pi, String från) {
        PredicateUtils.safeCheckUIThread("notifyPackageChanged " + type + " " + från + "");
        LogUtils.d(TAG, "notifyPackageChanged() " + type + " " + från);
        for (PackageObserver observer : observers) {
            observer.onPackageChanged(type, intent, pi, från);
        }
    }

    /**
     * Created along with the manager, but its receiver is registered only in notifyLoaded.
     */
    PackageMonitor packageMonitor = new PackageMonitor(this);
}
