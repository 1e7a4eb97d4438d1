/*
 * Declares queries on installed packages: whether a package is installed and at which version, its
 * LocalApkInfo, PackageInfo, label and icon URL, the whole map, and system or non-system lists. It
 * also reports whether the inventory has loaded, and registers PackageObserver instances that are
 * told when the inventory loads or a package changes.
 */
package com.component.m;

import android.content.pm.PackageInfo;

import com.product.info.base.LocalApkInfo;

import java.util.List;
import java.util.Map;

/**
 * The installed-app inventory.
 */
public interface InstalledAppProvider {
    boolean isInstalled(String packageName);

    boolean isInstalledVersion(String packageName, int version);

    boolean checkInstalled(String packageName, int version, boolean match);

    LocalApkInfo getInstalledApp(String packageName);

    PackageInfo getPackageInfo(String packageName);

    Map<String, LocalApkInfo> getInstalledApps();

    boolean isLoaded();

    List<LocalApkInfo> getInstalledSystemApps();

    List<LocalApkInfo> getInstalledNonSystemApps();

    String getAppLabel(String packageName);

    String getAppIconUrl(String packageName);

    void addObserver(PackageObserver observer);

    void removeObserver(PackageObserver observer);
}
