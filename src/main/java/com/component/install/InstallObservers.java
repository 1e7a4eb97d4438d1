/*
 * Passes install start, success and failure on to every registered observer, with the record's
 * download id as the key. Nothing in this class calls onStatusRefresh or onStatusClear.
 */
package com.component.install;

import com.qihoo.download.base.QHDownloadResInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The install observers; told with the record's download id. Every caller registers under key 0.
 */
public class InstallObservers {
    private final List<InstallObserver> observers = new ArrayList<InstallObserver>();

    /**
     * The key is ignored because all observers share one list. A null observer, or one that is
     * already registered, is not added a second time.
     */
    public void register(int key, InstallObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregister(int key, InstallObserver observer) {
        observers.remove(observer);
    }

    public void notifyStart(QHDownloadResInfo info) {
        // Loops over a copy of the list, so an observer may unregister itself inside its own
        // callback without breaking the loop.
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
