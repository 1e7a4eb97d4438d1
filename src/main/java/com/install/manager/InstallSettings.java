package com.install.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.utils.ContextUtils;

/**
 * Install and clean-up settings, read from the preferences file "download_settings":
 * "auto_install" (install when a download finishes, default true), "delete_apk_after_install"
 * (default false), "delete_sdcard_data" (remove an uninstalled app's SD-card folders, default false).
 */
public class InstallSettings {
    public boolean autoInstallEnabled;
    public boolean deleteApkAfterInstall;
    public boolean deleteSdCardData;

    public InstallSettings() {
        SharedPreferences sp = ContextUtils.getApplicationContext().getSharedPreferences("download_settings", Context.MODE_PRIVATE);
        autoInstallEnabled = sp.getBoolean("auto_install", true);
        deleteApkAfterInstall = sp.getBoolean("delete_apk_after_install", false);
        deleteSdCardData = sp.getBoolean("delete_sdcard_data", false);
    }
}
