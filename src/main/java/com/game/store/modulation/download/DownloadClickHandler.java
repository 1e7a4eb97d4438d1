/*
 * Handles a click on an app's download button by launching the app, starting, pausing or
 * installing its download. handleClick routes on the package: an invalid name or a home app goes
 * to handleDownload2, a package the store checker reports as managed is launched and its open
 * tracked, and anything else is downloaded. handleDownload2 then acts on the status of the shared
 * download record that ComponentFactory keeps for the item's id.
 */
package com.game.store.modulation.download;

import android.content.Context;
import android.view.View;

import com.component.factory.ComponentFactory;
import com.game.store.home.HomeChecker;
import com.game.store.manage.StoreChecker;
import com.product.info.base.card.model.BaseTemplateItem;
import com.product.info.tracker.ProductTracker;
import com.qihoo.download.base.DownloadConsts;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.FileUtils;
import com.qihoo.utils.LogUtils;

public class DownloadClickHandler implements View.OnClickListener {

    private static final String TAG = "DownloadBtnClickHandler";
    /**
     * The package name, version code and id of this item drive every decision; handleDownload2
     * also receives it again as a parameter.
     */
    protected final BaseTemplateItem appInfo;
    private boolean ignoreInstalled = false;
    public long lastClickTime = 0;

    public DownloadClickHandler(Context context, BaseTemplateItem appInfo) {
        this.appInfo = appInfo;
    }


    @Override
    public void onClick(View v) {
        handleClick(v);
    }

    public void handleClick(View v) {
        String packageName = appInfo.packageName;

        // 如果包名不可用，则下载
        if (!ComponentFactory.packageChecker.isValid(packageName)) {
            handleDownload2(appInfo, v, false);
            return;
        }

        // Home apps skip the store-managed check and go to the download path with isHome set to
        // true.
        if (HomeChecker.isHomeApp(packageName, appInfo.versionCode)) {
            handleDownload2(appInfo, v, true);
            return;
        }

        // Reached only for a valid, non-home package; when the store checker reports it as managed
        // for this version code, the app is launched with the application context instead of being
        // downloaded.
        if (StoreChecker.isManagedByStore(packageName, appInfo.versionCode, ignoreInstalled)) {
            Context context = ContextUtils.getApplicationContext();
            ComponentFactory.appLauncher.launch(context, packageName, "");
            openApp();
            return;
        }

        handleDownload2(appInfo, v, false);
    }

    protected void handleDownload2(BaseTemplateItem appInfo, View v, boolean isHome) {
        if (appInfo == null) return;

        // A missing record means nothing is queued for this id yet, so a new one is created from
        // the item, given its install log values and started.
        QHDownloadResInfo resInfo = ComponentFactory.resInfoManager.getInfo(appInfo.getId());
        if (resInfo == null) {
            resInfo = ComponentFactory.resInfoManager.createInfo(appInfo);
            if (null != resInfo) {
                resInfo.setInstallLogValues(appInfo.installLogValues);
            }

            ComponentFactory.downloadActions.start(resInfo, "");
        } else {

            LogUtils.d(TAG, "handleDownload() " + resInfo.mStatus
                    + " " + resInfo.resType + " " + resInfo.savePath + " " + resInfo.downloadId);

            switch (resInfo.mStatus) {
                // Statuses 191 and 192 share one branch that pauses the transfer.
                case 191:
                case 192:
                    ComponentFactory.downloadActions.pause(resInfo);
                    break;
                case 200:
                    // For status 200 the saved file is installed only when the record can be
                    // treated as an APK and the file still exists at savePath; otherwise the
                    // download is started again.
                    if (QHDownloadResInfo.canResInfoAsApk(resInfo)) {

                        if (FileUtils.IsFileExist(resInfo.savePath)) {
                            ComponentFactory.installer.install(resInfo);
                        } else {
                            ComponentFactory.downloadActions.start(resInfo, "");
                        }
                    } else {
                        ComponentFactory.downloadActions.start(resInfo, "");
                    }
                    break;
                default:
                    if (DownloadConsts.isDownloadError(resInfo.mStatus)) {
                        ComponentFactory.downloadActions.start(resInfo, "");
                    } else {
                        ComponentFactory.downloadActions.start(resInfo, "");
                    }
                    break;
            }
        }
    }

    protected void openApp() {
        // Records an open event only when a download record exists for the item's id; the launch
        // itself happens in handleClick.
        String resId = appInfo.getId();
        QHDownloadResInfo resInfo = ComponentFactory.resInfoManager.getInfo(resId);
        if (resInfo != null) {
            ProductTracker.trackOpen(resInfo, appInfo.packageName);
        }
    }
}
