package com.game.store.home;

/**
 * Whether a package is an app of the home screen, which is always downloaded again rather than
 * opened. The app has no such list, so no package is one.
 */
public class HomeChecker {
    public static boolean isHomeApp(String packageName, int versionCode) {
        return false;
    }
}
