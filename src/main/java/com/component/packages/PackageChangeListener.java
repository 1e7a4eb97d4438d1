package com.component.packages;

import android.content.Intent;
import android.content.pm.PackageInfo;

/**
 * Told of package changes (1 added, 2 replaced, 3 removed); onStart when the installed-app data
 * is ready, onStop when it is dropped.
 */
public interface PackageChangeListener {
    void onPackageChanged(int type, Intent intent, PackageInfo packageInfo, String packageName);

    void onStart();

    void onStop();
}
