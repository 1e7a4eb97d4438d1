package com.game.store;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.utils.AppEnv;
import com.qihoo.utils.ContextUtils;

/**
 * The app's Application: sets up the app context and environment.
 */
public class GameStoreApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextUtils.init(this);
        AppEnv.packageName = getPackageName();
        AppEnv.mainHandler = new Handler(Looper.getMainLooper());
        AppEnv.isDebug = false;
    }
}
