package com.download.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.qihoo.downloadservice.DownloadService;
import com.qihoo.downloadservice.IDownloadService;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to the download service. It binds on demand, queues the calls made before the
 * service is bound and runs them on the main thread once it is; after the service process goes
 * away the next call binds again. On each connection the status listener is registered first.
 */
public class DownloadServiceConnection implements ServiceConnection {
    private static final String TAG = "DownloadServiceConnection";

    public volatile IDownloadService mDownloadService;

    private final List<Runnable> pending = new ArrayList<Runnable>();
    private boolean binding = false;
    private Context boundContext;

    public void postPendingRunnable(final Context context, final Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppEnv.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    postPendingRunnable(context, runnable);
                }
            });
            return;
        }
        if (mDownloadService != null) {
            runnable.run();
            return;
        }
        pending.add(runnable);
        if (!binding) {
            Intent intent = new Intent(context, DownloadService.class);
            boundContext = context;
            binding = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            LogUtils.d(TAG, "bindService " + binding);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service == null) {
            return;
        }
        mDownloadService = IDownloadService.Stub.asInterface(service);
        DownloadManagerProxy.getInstance().serviceClient.registerListener(DownloadManagerProxy.getInstance().statusDispatcher);
        List<Runnable> runs = new ArrayList<Runnable>(pending);
        pending.clear();
        for (Runnable run : runs) {
            run.run();
        }
    }

    /**
     * The download process ended (it ends itself when idle): the binding is dropped so that the
     * system does not start it again, and the next call binds anew.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtils.d(TAG, "onServiceDisconnected");
        mDownloadService = null;
        binding = false;
        if (boundContext != null) {
            boundContext.unbindService(this);
        }
    }
}
