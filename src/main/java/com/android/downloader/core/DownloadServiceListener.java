package com.android.downloader.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo.download.base.QHDownloadResInfo;

/**
 * Binder callback that a client process registers with the download service: the service tells
 * it each status or progress change of a record. Stub and Proxy are written by hand (no AIDL
 * compiler in this build).
 */
public interface DownloadServiceListener extends IInterface {

    void onDownloadChange(QHDownloadResInfo info) throws RemoteException;

    abstract class Stub extends Binder implements DownloadServiceListener {
        static final String DESCRIPTOR = "com.android.downloader.core.DownloadServiceListener";
        static final int TRANSACTION_onDownloadChange = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Always a Proxy, so the record crosses by value as between two processes, even when the
         * binder lives in this process.
         */
        public static DownloadServiceListener asInterface(IBinder binder) {
            return binder == null ? null : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onDownloadChange) {
                data.enforceInterface(DESCRIPTOR);
                QHDownloadResInfo info = data.readInt() != 0 ? QHDownloadResInfo.CREATOR.createFromParcel(data) : null;
                onDownloadChange(info);
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    class Proxy implements DownloadServiceListener {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void onDownloadChange(QHDownloadResInfo info) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(Stub.DESCRIPTOR);
                if (info != null) {
                    data.writeInt(1);
                    info.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                remote.transact(Stub.TRANSACTION_onDownloadChange, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
