/*
 * Checks a downloaded APK and hands it to the system installer. install validates the file and
 * reports a failure to the install observers, or reports the start and then opens the installer on
 * an ApkFileProvider content Uri with read access granted.
 */
package com.install.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.component.factory.ComponentFactory;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.LogUtils;

import java.io.File;

/**
 * Installs a downloaded APK through the system installer (the installer itself is the
 * system's): the file is checked, the install observers are told, and the installer is opened on
 * a content Uri of the file.
 */
public class InstallManager {
    private static final String TAG = "InstallManager";

    public boolean canInstall() {
        Context context = ContextUtils.getApplicationContext();
        // From API 26 the user must allow this app to request installs; older versions need no
        // such permission.
        return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
    }

    public void install(QHDownloadResInfo info) {
        // Fails when the path is empty or not a regular file, when a known size above zero does
        // not match, or when a post-download check is requested and the MD5 differs.
        if (TextUtils.isEmpty(info.savePath) || !new File(info.savePath).isFile()
                || (info.mTotalBytes > 0 && !InstallFileVerifier.isFileComplete(info.savePath, info.mTotalBytes))
                || (info.needCheckAfterDownload != 0 && !InstallFileVerifier.isMd5Match(info.savePath, info.fileMd5))) {
            LogUtils.e(TAG, "install: file missing or not valid " + info.savePath);
            ComponentFactory.installObservers.notifyFailed(info);
            return;
        }
        ComponentFactory.installObservers.notifyStart(info);
        Context context = ContextUtils.getApplicationContext();
        Uri uri = ApkFileProvider.getUri(context.getPackageName(), new File(info.savePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, ApkFileProvider.MIME_APK);
        // NEW_TASK is needed to start from the application context; the grant lets the installer
        // read the Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "install: no installer", e);
            ComponentFactory.installObservers.notifyFailed(info);
        }
    }
}
