package com.qihoo.utils.hideapi.aidl;

/**
 * The framework's hidden storage-freeing callback, for HideApiHelper.
 */
public interface IPackageDataObserver {

    abstract class Stub extends android.content.pm.IPackageDataObserver.Stub implements IPackageDataObserver {
    }
}
