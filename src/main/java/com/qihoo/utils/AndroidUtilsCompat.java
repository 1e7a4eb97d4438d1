/*
 * Keeps a registry of live activities and lets callers ask whether any is alive or finish them
 * all. The static initializer fills the registry by registering lifecycle callbacks on the
 * application context. The registry only sees activities created after this class is loaded, and
 * only when that context is an Application. getDrawable is a separate wrapper that passes no
 * theme.
 */
package com.qihoo.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AndroidUtilsCompat {

    /**
     * Shared by the callbacks and the static methods: added on create and removed on destroy, so
     * it holds activities created but not yet destroyed.
     */
    private static final List<Activity> ACTIVITIES = new ArrayList<>();

    static {
        // The registry counts the activities created after this class is first used.
        Context context = ContextUtils.getApplicationContext();
        // Without an Application no callbacks are registered, so the list never fills and
        // isActivitiesEmpty then always answers true.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    ACTIVITIES.add(activity);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    ACTIVITIES.remove(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }
            });
        }
    }

    public static Drawable getDrawable(Resources resources, int id) {
        // The null theme means the drawable is resolved without theme attributes.
        return resources.getDrawable(id, null);
    }

    public static boolean isActivitiesEmpty() {
        return ACTIVITIES.isEmpty();
    }

    public static void finishAllActivity() {
        // Iterates over a copy, so removals by onActivityDestroyed cannot change the list being
        // looped over.
        for (Activity activity : new ArrayList<>(ACTIVITIES)) {
            activity.finish();
        }
    }
}
