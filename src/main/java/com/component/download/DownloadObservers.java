/*
 * Registry that passes each download record change to every registered observer.
 */
package com.component.download;

import com.qihoo.download.base.QHDownloadResInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The download observers of the main process; told on the main thread.
 */
public class DownloadObservers {
    private final List<DownloadObserver> observers = new ArrayList<DownloadObserver>();

    public void register(DownloadObserver observer) {
        // Nulls and duplicates are ignored, so an observer is told at most once per change.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregister(DownloadObserver observer) {
        observers.remove(observer);
    }

    public void notifyChange(QHDownloadResInfo info) {
        // Loops over a copy, so observers may unregister or register while being told.
        for (DownloadObserver observer : new ArrayList<DownloadObserver>(observers)) {
            observer.onDownloadChange(info);
        }
    }
}
