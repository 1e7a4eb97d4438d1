package com.calvaza.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.component.factory.ComponentFactory;
import com.component.m.PackageObserver;
import com.component.packages.PackageChangeListener;
import com.qihoo.download.base.QHDownloadResInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Package questions of the download code, answered from the installed-app inventory
 * (ComponentFactory.localApkManager, read at call time), and the hand-on of its package changes
 * to the package change listeners and the UI's package observers.
 */
public class PackageHelper implements PackageObserver {

    private final List<PackageChangeListener> listeners = new ArrayList<PackageChangeListener>();
    private boolean attached;

    public void addPackageChangeListener(PackageChangeListener listener) {
        if (!attached) {
            attached = true;
            ComponentFactory.localApkManager.addObserver(this);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (ComponentFactory.localApkManager.isLoaded()) {
                listener.onStart();
            }
        }
    }

    public PackageInfo getPackageInfo(String packageName) {
        return ComponentFactory.localApkManager.getPackageInfo(packageName);
    }

    public boolean isInstalled(String packageName) {
        return ComponentFactory.localApkManager.isInstalled(packageName);
    }

    public boolean isVersionInstalled(String packageName, int versionCode) {
        return ComponentFactory.localApkManager.isInstalledVersion(packageName, versionCode);
    }

    /** A package name that can be looked up. */
    public boolean isValid(String packageName) {
        return !TextUtils.isEmpty(packageName);
    }

    /** Installed at a lower version than the newest download record of the package. */
    public boolean hasUpdate(String packageName) {
        PackageInfo info = getPackageInfo(packageName);
        QHDownloadResInfo latest = ComponentFactory.downloads.findByPackageName(packageName);
        return info != null && latest != null && latest.versionCode > info.versionCode;
    }

    /** Opens the package's launcher activity; extra is always empty from its one caller. */
    public void launch(Context context, String packageName, String extra) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onDataLoaded() {
        for (PackageChangeListener listener : new ArrayList<PackageChangeListener>(listeners)) {
            listener.onStart();
        }
    }

    @Override
    public void onUninstallDataLoaded() {
    }

    @Override
    public void onPackageChanged(int type, Intent intent, PackageInfo packageInfo, String packageName) {
        for (PackageChangeListener listener : new ArrayList<PackageChangeListener>(listeners)) {
            listener.onPackageChanged(type, intent, packageInfo, packageName);
        }
        ComponentFactory.packageObservers.notifyChanged(type, intent, packageInfo, packageName);
    }
}
