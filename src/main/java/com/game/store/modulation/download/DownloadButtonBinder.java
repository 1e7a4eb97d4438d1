/*
 * Keeps one download button in step with one app item. bind stores the context and views and
 * registers this object with the download, install and package observer registries in
 * ComponentFactory; setItem then records the item and its download id and draws the button from
 * the item. Download and install callbacks redraw from their record only when its download id
 * matches, and install, replace or uninstall of the item's package redraws from the item itself.
 * unbind undoes the three registrations; setItem draws with whatever views bind stored, so it
 * belongs after bind.
 */
package com.game.store.modulation.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.norretro.circular.progress.button.CircularProgressButton;
import com.norretro.modulation.template.item.ItemTemplate;
import com.component.download.DownloadObserver;
import com.component.factory.ComponentFactory;
import com.component.install.InstallObserver;
import com.component.pkg.PackageChangeObserver;
import com.product.info.base.card.model.BaseTemplateItem;
import com.qihoo.download.base.QHDownloadResInfo;

/**
 * 下载绑定辅助类
 */
public class DownloadButtonBinder implements DownloadObserver,
        InstallObserver, PackageChangeObserver {

    private Context context;
    private CircularProgressButton button;
    private View view;
    private View extraView;
    /**
     * Filter key for every download and install callback; it is null until setItem succeeds, and
     * String.equals(null) returns false, so no record redraws the button before then.
     */
    private String downloadId;
    private BaseTemplateItem item;

    public void bind(Context context, CircularProgressButton button, View view) {
        this.bind(context, button, view, null);
    }

    /**
     * The install registry takes an extra 0 argument, and unbind must pass the same 0 for the
     * removal to match.
     */
    public void bind(Context context, CircularProgressButton button, View view, View extra) {
        this.context = context;
        this.button = button;
        this.view = view;
        this.extraView = extra;
        ComponentFactory.downloadObservers.register(this);
        ComponentFactory.installObservers.register(0, this);
        ComponentFactory.packageObservers.register(this);
    }

    public void setItem(ItemTemplate item) {
        // Items of other template types are ignored, leaving any earlier item and download id in
        // place.
        if (item == null || !(item instanceof BaseTemplateItem)) {
            return;
        }
        this.item = (BaseTemplateItem) item;
        this.downloadId = this.item.getDownloadId();
        // The first draw comes from the item itself, since no download record has arrived yet.
        DownloadViewHelper.updateButtonForApp(context, this.item, button, view, extraView);
    }

    /**
     * Removes exactly what bind registered, including the 0 argument used for install observers.
     */
    public void unbind() {
        ComponentFactory.downloadObservers.unregister(this);
        ComponentFactory.installObservers.unregister(0, this);
        ComponentFactory.packageObservers.unregister(this);
    }

    @Override
    public void onDownloadChange(QHDownloadResInfo resInfo) {
        // Records for other downloads share the same observer registry, so only the one whose id
        // equals the bound item's id repaints this button.
        if (resInfo == null || !resInfo.downloadId.equals(downloadId)) {
            return;
        }
        DownloadViewHelper.updateButtonForDownload(context, resInfo, button, view, extraView);
    }

    @Override
    public void onInstallStart(String key, QHDownloadResInfo res) {
        // Install start, success and failure all redraw from the record they carry, exactly as a
        // download change does.
        if (res == null || !res.downloadId.equals(downloadId)) {
            return;
        }
        DownloadViewHelper.updateButtonForDownload(context, res, button, view, extraView);
    }

    @Override
    public void onInstallSuccess(String key, QHDownloadResInfo res) {
        if (res == null || !res.downloadId.equals(downloadId)) {
            return;
        }
        DownloadViewHelper.updateButtonForDownload(context, res, button, view, extraView);
    }

    @Override
    public void onInstallFailed(String key, QHDownloadResInfo res) {
        if (res == null || !res.downloadId.equals(downloadId)) {
            return;
        }
        DownloadViewHelper.updateButtonForDownload(context, res, button, view, extraView);
    }

    /**
     * Bulk status refreshes and clears are not acted on here.
     */
    @Override
    public void onStatusRefresh() {
    }

    @Override
    public void onStatusClear() {
    }

    /**
     * Install, replace and uninstall redraw from the item's own state rather than from a download
     * record. Other change types are ignored.
     */
    @Override
    public void onPackageChanged(int type, Intent intent, PackageInfo pkgInfo, String pkgName) {
        // 1: 安装, 2: 替换, 3: 卸载
        if (type == 1 || type == 2 || type == 3) {
            // Before setItem, item is null and every package change is ignored.
            if (item != null && item.packageName.equals(pkgName)) {
                // 刷新
                DownloadViewHelper.updateButtonForApp(context, item, button, view, extraView);
            }
        }
    }
}
