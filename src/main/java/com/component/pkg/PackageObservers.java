/*
 * Holds the UI's package change observers and passes each change, with its type, intent, package
 * info and package name, on to every one of them.
 */
package com.component.pkg;

import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The package change observers of the UI; told on the main thread.
 */
public class PackageObservers {
    private final List<PackageChangeObserver> observers = new ArrayList<PackageChangeObserver>();

    public void register(PackageChangeObserver observer) {
        // Null and duplicate registrations are ignored, so each observer hears a given change only
        // once.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregister(PackageChangeObserver observer) {
        observers.remove(observer);
    }

    public void notifyChanged(int type, Intent intent, PackageInfo packageInfo, String packageName) {
        // Loops over a copy of the list, so an observer can unregister from inside its own
        // callback.
        for (PackageChangeObserver observer : new ArrayList<PackageChangeObserver>(observers)) {
            observer.onPackageChanged(type, intent, packageInfo, packageName);
        }
    }
}
