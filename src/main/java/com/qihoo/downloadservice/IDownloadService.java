/*
 * Defines seven download-control calls between processes and hand-writes both ends of the Binder
 * protocol. Proxy packs each call into a Parcel headed by the interface token, sends it with a
 * blocking transact, and rethrows any exception recorded in the reply. Stub checks the token,
 * reads the arguments in the same order, and dispatches to the abstract methods its subclass
 * implements. The transaction codes, the argument order and the null-marker format for
 * QHDownloadResInfo tie the two sides together, so a change to any of them must be made in Stub
 * and Proxy at once.
 */
package com.qihoo.downloadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.downloader.core.DownloadServiceListener;
import com.qihoo.download.base.QHDownloadResInfo;

import java.util.List;

/**
 * Binder interface of the download service in the ":download" process. Stub and Proxy are
 * written by hand (no AIDL compiler in this build).
 */
public interface IDownloadService extends IInterface {

    void register(int pid, DownloadServiceListener listener) throws RemoteException;

    void unRegister(int pid, DownloadServiceListener listener) throws RemoteException;

    void setMainActivityFront(boolean isFront) throws RemoteException;

    void download(QHDownloadResInfo info, boolean silent) throws RemoteException;

    void batchDownload(List<QHDownloadResInfo> list, int dataNetDlgType, boolean silent) throws RemoteException;

    void pause(QHDownloadResInfo info) throws RemoteException;

    void cancel(QHDownloadResInfo info) throws RemoteException;

    /**
     * Receiving side of the interface. A subclass supplies the seven methods, and a service
     * returns that instance from onBind.
     */
    abstract class Stub extends Binder implements IDownloadService {
        static final String DESCRIPTOR = "com.qihoo.downloadservice.IDownloadService";
        /**
         * Codes run upward from FIRST_CALL_TRANSACTION in declaration order; for example, cancel
         * is FIRST_CALL_TRANSACTION + 6. The range check in onTransact relies on these codes being
         * contiguous.
         */
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unRegister = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setMainActivityFront = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_download = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_batchDownload = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            // Registers this object under DESCRIPTOR for Binder's own lookups. asInterface below
            // never queries it to take a local shortcut.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Always a Proxy, so records cross by value as between two processes, even when the
         * service runs in this process.
         */
        public static IDownloadService asInterface(IBinder binder) {
            return binder == null ? null : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes outside the seven are left to Binder's default handling and skip the token
            // check.
            if (code < TRANSACTION_register || code > TRANSACTION_cancel) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the sender wrote a different token, so a mismatched
            // client fails before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_register:
                    // The listener travels as a binder object, so the service receives a handle it
                    // can call back across processes rather than a copy.
                    register(data.readInt(), DownloadServiceListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_unRegister:
                    unRegister(data.readInt(), DownloadServiceListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setMainActivityFront:
                    // Booleans travel as ints, and any non-zero value counts as true.
                    setMainActivityFront(data.readInt() != 0);
                    break;
                case TRANSACTION_download: {
                    QHDownloadResInfo info = readInfo(data);
                    download(info, data.readInt() != 0);
                    break;
                }
                case TRANSACTION_batchDownload: {
                    // Reads in the exact order that Proxy.batchDownload writes: the typed list,
                    // then the dialog type, then the silent flag. A list written as null comes
                    // back as null.
                    List<QHDownloadResInfo> list = data.createTypedArrayList(QHDownloadResInfo.CREATOR);
                    int type = data.readInt();
                    batchDownload(list, type, data.readInt() != 0);
                    break;
                }
                case TRANSACTION_pause:
                    pause(readInfo(data));
                    break;
                // After the range check, the only code the cases above leave is
                // TRANSACTION_cancel, so the default branch handles cancel.
                default:
                    cancel(readInfo(data));
                    break;
            }
            // Writes the no-exception header that Proxy.call checks with readException. reply is
            // null only for one-way calls, and this Proxy never makes them because it passes flags
            // 0.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }

        private static QHDownloadResInfo readInfo(Parcel data) {
            // The leading int is the presence marker written by Proxy.writeInfo: 0 means null, and
            // any other value means a record follows.
            return data.readInt() != 0 ? QHDownloadResInfo.CREATOR.createFromParcel(data) : null;
        }
    }

    /**
     * Sending side of the interface. It wraps the remote binder and blocks each call until the
     * service's method has returned.
     */
    class Proxy implements IDownloadService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        private Parcel begin() {
            Parcel data = Parcel.obtain();
            // The token must come first, because Stub.onTransact checks it before reading any
            // argument.
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            return data;
        }

        private static void writeInfo(Parcel data, QHDownloadResInfo info) {
            if (info != null) {
                data.writeInt(1);
                info.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        /**
         * Takes ownership of data and recycles both parcels even when transact throws, so callers
         * must not use data afterwards.
         */
        private void call(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void register(int pid, DownloadServiceListener listener) throws RemoteException {
            Parcel data = begin();
            data.writeInt(pid);
            // A null listener is sent as a null binder.
            data.writeStrongBinder(listener == null ? null : listener.asBinder());
            call(Stub.TRANSACTION_register, data);
        }

        @Override
        public void unRegister(int pid, DownloadServiceListener listener) throws RemoteException {
            Parcel data = begin();
            data.writeInt(pid);
            data.writeStrongBinder(listener == null ? null : listener.asBinder());
            call(Stub.TRANSACTION_unRegister, data);
        }

        @Override
        public void setMainActivityFront(boolean isFront) throws RemoteException {
            Parcel data = begin();
            data.writeInt(isFront ? 1 : 0);
            call(Stub.TRANSACTION_setMainActivityFront, data);
        }

        @Override
        public void download(QHDownloadResInfo info, boolean silent) throws RemoteException {
            Parcel data = begin();
            writeInfo(data, info);
            data.writeInt(silent ? 1 : 0);
            call(Stub.TRANSACTION_download, data);
        }

        @Override
        public void batchDownload(List<QHDownloadResInfo> list, int dataNetDlgType, boolean silent) throws RemoteException {
            Parcel data = begin();
            // For a null list writeTypedList writes -1; otherwise it writes the count followed by
            // each record.
            data.writeTypedList(list);
            data.writeInt(dataNetDlgType);
            data.writeInt(silent ? 1 : 0);
            call(Stub.TRANSACTION_batchDownload, data);
        }

        @Override
        public void pause(QHDownloadResInfo info) throws RemoteException {
            Parcel data = begin();
            writeInfo(data, info);
            call(Stub.TRANSACTION_pause, data);
        }

        @Override
        public void cancel(QHDownloadResInfo info) throws RemoteException {
            Parcel data = begin();
            writeInfo(data, info);
            call(Stub.TRANSACTION_cancel, data);
        }
    }
}
