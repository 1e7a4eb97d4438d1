package com.component.factory;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.android.volleypro.toolbox.PersistentCookieStore;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.DeviceUtils;

import java.io.File;

/**
 * Process-wide settings of the app. The getters work before and without {@link #init()}; init() makes them
 * eagerly and starts tracking whether the app is in the foreground.
 */
public class ComponentSettings {

    /** Whether downloads are started without showing them. */
    public static boolean silentDownload = false;

    private static PersistentCookieStore cookieStore;
    private static File cacheDir;
    private static String userAgent;
    private static int startedActivities;
    private static Application trackedApplication;

    public static synchronized void init() {
        Context context = ContextUtils.getApplicationContext();
        cookieStore = new PersistentCookieStore(context);
        cacheDir = null;
        userAgent = null;
        getCacheDir();
        getUserAgent();
        if (context instanceof Application && context != trackedApplication) {
            trackedApplication = (Application) context;
            startedActivities = 0;
            trackedApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    startedActivities++;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    startedActivities--;
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    /** The cookie jar that HTTP requests send from (the same preferences the login code writes). */
    public static synchronized PersistentCookieStore getCookieStore() {
        if (cookieStore == null) {
            cookieStore = new PersistentCookieStore(ContextUtils.getApplicationContext());
        }
        return cookieStore;
    }

    /** The HTTP disk cache's directory: cache/volley of the app. */
    public static synchronized File getCacheDir() {
        if (cacheDir == null) {
            cacheDir = new File(ContextUtils.getApplicationContext().getCacheDir(), "volley");
        }
        return cacheDir;
    }

    /** "&lt;package&gt;/&lt;version name&gt; (Linux; Android &lt;release&gt;; &lt;model&gt;)". */
    public static synchronized String getUserAgent() {
        if (userAgent == null) {
            Context context = ContextUtils.getApplicationContext();
            userAgent = context.getPackageName() + "/" + DeviceUtils.getVersionName(context)
                    + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return userAgent;
    }

    /**
     * Whether the launcher may open its target at once instead of after its 2000 ms start screen. No setting of
     * the app turns the start screen off, so it is always shown.
     */
    public static boolean canLaunchImmediately() {
        return false;
    }

    /** The context that the vendor-OS install check reads. */
    public static Context getSafetyMode() {
        return ContextUtils.getApplicationContext();
    }

    /** Whether one of the app's activities is started (visible); false until init() has run. */
    public static boolean isForeground() {
        return startedActivities > 0;
    }
}
