package com.qihoo.utils.hideapi.aidl;

/**
 * The framework's hidden package-size callback, for HideApiHelper.
 */
public interface IPackageStatsObserver {

    abstract class Stub extends android.content.pm.IPackageStatsObserver.Stub implements IPackageStatsObserver {
    }
}
