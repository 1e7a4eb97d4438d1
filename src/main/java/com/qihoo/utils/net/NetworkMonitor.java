/*
 * Keeps a single receiver for connectivity broadcasts and passes changes of the connected flag to
 * a list of observers. Adding an observer also registers the receiver, at most once per
 * application context. The flag is read at registration time and again on each broadcast.
 * Observers are told only when the flag flips, so repeated broadcasts with the same state stay
 * silent.
 */
package com.qihoo.utils.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.qihoo.utils.ContextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity broadcasts and tells its observers, on the main thread, when the connected state changes.
 */
public class NetworkMonitor {

    public interface NetworkMonitorObserver {
        void onNetworkStatusChanged(boolean connected);
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    /**
     * Copy-on-write, so observers can be added or removed while the receiver is iterating the list
     * without a concurrent-modification failure.
     */
    private final List<NetworkMonitorObserver> observers = new CopyOnWriteArrayList<>();
    private Context registeredWith;
    private boolean connected;

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public void addNetworkMonitorObserver(NetworkMonitorObserver observer) {
        // A null or duplicate observer is ignored, but registration still runs.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
        register();
    }

    public void removeNetworkMonitorObserver(NetworkMonitorObserver observer) {
        observers.remove(observer);
    }

    private synchronized void register() {
        Context context = ContextUtils.getApplicationContext();
        // Registered once per application context (a test host starts a new Application per test).
        if (context == null || context == registeredWith) {
            return;
        }
        registeredWith = context;
        // The baseline is read before the receiver exists, so the first broadcast notifies only if
        // the state differs from this reading.
        connected = NetUtils.isNetworkConnected();
        // Registered without a handler, so onReceive and the observer calls run on the main
        // thread.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean now = NetUtils.isNetworkConnected();
                if (now != connected) {
                    connected = now;
                    for (NetworkMonitorObserver observer : observers) {
                        observer.onNetworkStatusChanged(now);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
