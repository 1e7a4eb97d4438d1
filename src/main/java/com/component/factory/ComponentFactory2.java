package com.component.factory;

/**
 * Creates the per-process components that the parts read from ComponentFactory.
 */
public class ComponentFactory2 {

    public void initMainProcess() {
        // part D download: before AppInitializer creates LocalApkManager and DownloadInfoManager,
        // which read these
        ComponentFactory.threads.worker = ComponentFactory.threads.workerThread =
                new com.qihoo.utils.thread.LooperThread("worker");
        ComponentFactory.download.taskRunner = new com.qihoo.utils.thread.LooperThread("download-db");
        ComponentFactory.packageHelper = ComponentFactory.packageChecker = ComponentFactory.appLauncher =
                ComponentFactory.updateManager = new com.calvaza.manager.PackageHelper();
        ComponentFactory.downloadObservers = new com.component.download.DownloadObservers();
        ComponentFactory.installObservers = new com.component.install.InstallObservers();
        ComponentFactory.packageObservers = new com.component.pkg.PackageObservers();
        ComponentFactory.installSettings = ComponentFactory.settings = new com.install.manager.InstallSettings();
        ComponentFactory.installer = ComponentFactory.apkInstaller = new com.install.manager.InstallManager();
        ComponentFactory.resInfoManager = ComponentFactory.downloads = new com.download.client.ResInfoManager();
        ComponentFactory.downloadInterceptor = new com.download.client.DownloadInterceptor();
        ComponentFactory.downloadCountTracker = new com.download.client.DownloadCountTracker();
        ComponentFactory.downloadObservers.register(ComponentFactory.downloadCountTracker);
        // The proxy is created later (AppInitializer), so it is looked up at each call.
        ComponentFactory.downloadActions = new com.component.download.DownloadActions() {
            @Override
            public void start(com.qihoo.download.base.QHDownloadResInfo info, String from) {
                com.download.client.DownloadManagerProxy.getInstance().downloader.downloadFromUI(info, from);
            }

            @Override
            public void pause(com.qihoo.download.base.QHDownloadResInfo info) {
                com.download.client.DownloadManagerProxy.getInstance().downloader.forwardPause(info);
            }
        };
    }

    public void initDownloadProcess() {
        // The download process's code (service, engine, DownloadManager) reads none of the
        // factory's per-process objects, so there is nothing to create here.
    }
}
