package com.component.install;

import com.qihoo.download.base.QHDownloadResInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The install observers, each registered under a key; told with the record's download id.
 */
public class InstallObservers {
    private final List<InstallObserver> observers = new ArrayList<InstallObserver>();
    private final List<Integer> keys = new ArrayList<Integer>();

    public void register(int key, InstallObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
            keys.add(key);
        }
    }

    public void unregister(int key, InstallObserver observer) {
        int i = observers.indexOf(observer);
        if (i >= 0 && keys.get(i) == key) {
            observers.remove(i);
            keys.remove(i);
        }
    }

    public void notifyStart(QHDownloadResInfo info) {
        for (InstallObserver observer : new ArrayList<InstallObserver>(observers)) {
            observer.onInstallStart(info.downloadId, info);
        }
    }

    public void notifySuccess(QHDownloadResInfo info) {
        for (InstallObserver observer : new ArrayList<InstallObserver>(observers)) {
            observer.onInstallSuccess(info.downloadId, info);
        }
    }

    public void notifyFailed(QHDownloadResInfo info) {
        for (InstallObserver observer : new ArrayList<InstallObserver>(observers)) {
            observer.onInstallFailed(info.downloadId, info);
        }
    }
}
