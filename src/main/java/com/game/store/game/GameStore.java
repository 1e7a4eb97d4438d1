package com.game.store.game;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.component.listener.ListenerHub;
import com.component.m.PackageObserver;

/**
 * The game store's one instance: registered in ComponentFactory.listenerHub and as an observer of
 * the installed-app inventory (LocalApkManager), both by AppInitializer.initAll.
 */
public class GameStore implements PackageObserver, ListenerHub.Listener {

    private static final GameStore INSTANCE = new GameStore();

    public static GameStore getInstance() {
        return INSTANCE;
    }

    public void init() {
    }

    @Override
    public void onDataLoaded() {
    }

    @Override
    public void onUninstallDataLoaded() {
    }

    @Override
    public void onPackageChanged(int type, Intent intent, PackageInfo packageInfo, String from) {
    }
}
