/*
 * Answers connectivity questions from the active network that the system connectivity service
 * reports, reached through the application context. A missing context, service or active network
 * counts as not connected, so these lookups give false rather than an exception.
 */
package com.qihoo.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.utils.ContextUtils;

public class NetUtils {

    private static NetworkInfo activeNetwork() {
        Context context = ContextUtils.getApplicationContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * True on a connected Wi-Fi network; when {@code strict}, the network must also be unmetered.
     */
    public static boolean isFreeWifi(boolean strict) {
        NetworkInfo info = activeNetwork();
        // Any one of these fails the check: no active network, a network not yet connected, or a
        // network of any type other than Wi-Fi.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        // Without strict, any connected Wi-Fi counts, even a metered hotspot.
        if (!strict) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) ContextUtils.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return !cm.isActiveNetworkMetered();
    }

    public static boolean isStrictFreeWifi() {
        return isFreeWifi(true);
    }
}
