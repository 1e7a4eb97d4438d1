package com.game.store;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.obmedex.games.AppInitializer;
import com.product.info.consts.Consts;
import com.qihoo.utils.AppEnv;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.ProcessUtils;

/**
 * The app's Application: sets up the app context and environment, then starts what the current
 * process runs (the main process everything, ":download" the download engine, ":push" only
 * push, any other process only tracking).
 */
public class GameStoreApplication extends Application {

    /** The push process; Consts names no push process, so its name is given here. */
    public static final String PROCESS_PUSH_SUFFIX = ":push";

    @Override
    public void onCreate() {
        super.onCreate();
        ContextUtils.init(this);
        AppEnv.packageName = getPackageName();
        AppEnv.mainHandler = new Handler(Looper.getMainLooper());
        AppEnv.isDebug = false;

        String process = ProcessUtils.getCurrentProcessName();
        AppInitializer initializer = new AppInitializer();
        if (AppEnv.packageName.equals(process)) {
            initializer.initAll();
        } else if (Consts.PROCESS_DOWNLOAD.equals(process)) {
            initializer.initDownloadProcess();
        } else if ((AppEnv.packageName + PROCESS_PUSH_SUFFIX).equals(process)) {
            initializer.initPushOnly();
        } else {
            initializer.initWithContext(this);
        }
    }
}
