package com.calvaza.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.product.info.base.LocalApkInfo;
import com.qihoo.utils.ApkUtils;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.ContextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads the installed packages for LocalApkManager: a quick pass (package info, labels from the
 * last saved run) handed over on the main thread, then a full pass that loads every label.
 * Labels are kept in the preferences file "apk_labels".
 */
public class ApkInfoManager {

    public interface Listener {
        void onSimpleInfoLoaded(List<LocalApkInfo> infos);

        void onUninstallInfoLoaded(List<LocalApkInfo> infos);

        void onFullInfoLoaded(List<LocalApkInfo> infos, boolean isSync);

        void putApp(LocalApkInfo info);

        void onAppRemoved2(String packageName);
    }

    private static final ApkInfoManager INSTANCE = new ApkInfoManager();

    public static ApkInfoManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences labels() {
        return ContextUtils.getApplicationContext().getSharedPreferences("apk_labels", Context.MODE_PRIVATE);
    }

    /** Runs on the caller's (worker) thread; the results reach the listener on the main thread. */
    public void load(final Listener listener) {
        List<PackageInfo> packages = ApkUtils.getInstalledApps(ContextUtils.getApplicationContext());
        final List<LocalApkInfo> simple = new ArrayList<LocalApkInfo>();
        final List<LocalApkInfo> full = new ArrayList<LocalApkInfo>();
        SharedPreferences saved = labels();
        for (PackageInfo pi : packages) {
            LocalApkInfo info = new LocalApkInfo();
            info.packageInfo = pi;
            info.systemApp = ApkUtils.isSystemApp(pi.applicationInfo);
            info.showAsSystem = info.systemApp;
            info.label = saved.getString(pi.packageName, null);
            info.appName = info.label;
            simple.add(info);
        }
        AppEnv.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSimpleInfoLoaded(simple);
                listener.onUninstallInfoLoaded(new ArrayList<LocalApkInfo>());
            }
        });
        for (PackageInfo pi : packages) {
            LocalApkInfo fullInfo = new LocalApkInfo();
            fullInfo.initFromPackageInfo(pi);
            full.add(fullInfo);
        }
        AppEnv.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFullInfoLoaded(full, true);
            }
        });
    }

    public void saveFullInfos(List<LocalApkInfo> infos) {
        saveLabels(labels().edit(), infos);
    }

    /** Keeps the labels of the apps in the map and forgets those of apps no longer installed. */
    public void saveInstalledApps(Map<String, LocalApkInfo> apps) {
        saveLabels(labels().edit().clear(), apps.values());
    }

    private static void saveLabels(SharedPreferences.Editor editor, Collection<LocalApkInfo> infos) {
        for (LocalApkInfo info : infos) {
            if (info.getKey() != null && info.label != null) {
                editor.putString(info.getKey(), info.label);
            }
        }
        editor.apply();
    }

    public void onPackageInstalled(int type, String packageName, Listener listener) {
        PackageInfo pi = ApkUtils.getInstalledApp(ContextUtils.getApplicationContext(), packageName, 64);
        if (pi != null) {
            LocalApkInfo info = new LocalApkInfo();
            info.initFromPackageInfo(pi);
            listener.putApp(info);
        }
    }

    public void onPackageRemoved(String packageName, Listener listener) {
        listener.onAppRemoved2(packageName);
    }
}
