package com.component.pkg;

import android.content.Intent;
import android.content.pm.PackageInfo;

/**
 * Told of package changes: 1 added, 2 replaced, 3 removed.
 */
public interface PackageChangeObserver {
    void onPackageChanged(int type, Intent intent, PackageInfo packageInfo, String packageName);
}
