/*
 * Runs as an Android bound service whose binder forwards every IDownloadService call, with its
 * arguments unchanged, to the DownloadManager singleton of the process the service lives in. The
 * binder keeps no state of its own, and each call returns when DownloadManager's method returns.
 */
package com.qihoo.downloadservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.downloader.core.DownloadServiceListener;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.downloadmanager.DownloadManager;

import java.util.List;

/**
 * The download service of the ":download" process, bound by the main process's
 * DownloadManagerProxy. Each binder call is handed to the process's DownloadManager.
 */
public class DownloadService extends Service {

    /**
     * One Stub per service object. Calls from another process arrive on binder pool threads rather
     * than the main thread, so DownloadManager can be entered from several threads at once.
     */
    private final IDownloadService.Stub binder = new IDownloadService.Stub() {
        @Override
        public void register(int pid, DownloadServiceListener listener) throws RemoteException {
            // The listener here is the callback proxy that Stub.onTransact built from the sender's
            // binder, not the caller's own object.
            DownloadManager.getInstance().register(pid, listener);
        }

        @Override
        public void unRegister(int pid, DownloadServiceListener listener) throws RemoteException {
            DownloadManager.getInstance().unRegister(pid, listener);
        }

        @Override
        public void setMainActivityFront(boolean isFront) throws RemoteException {
            DownloadManager.getInstance().setMainActivityFront(isFront);
        }

        @Override
        public void download(QHDownloadResInfo info, boolean silent) throws RemoteException {
            DownloadManager.getInstance().download(info, silent);
        }

        @Override
        public void batchDownload(List<QHDownloadResInfo> list, int dataNetDlgType, boolean silent) throws RemoteException {
            DownloadManager.getInstance().batchDownload(list, dataNetDlgType, silent);
        }

        @Override
        public void pause(QHDownloadResInfo info) throws RemoteException {
            DownloadManager.getInstance().pause(info);
        }

        @Override
        public void cancel(QHDownloadResInfo info) throws RemoteException {
            DownloadManager.getInstance().cancel(info);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same Stub instance, so all clients reach the same DownloadManager. A
        // client must wrap the binder with IDownloadService.Stub.asInterface.
        return binder;
    }
}
