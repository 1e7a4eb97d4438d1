package com.qihoo.appstore.selfupdate;

/**
 * Stand-in for the self-update SDK (no update server here): one instance that never finds an
 * update.
 */
public class SelfUpdate {

    private static final SelfUpdate INSTANCE = new SelfUpdate();

    public static SelfUpdate getIntance() {
        return INSTANCE;
    }
}
