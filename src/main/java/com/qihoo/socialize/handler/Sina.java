/*
 * PlatformConfig.setSina builds this, puts the app key in AppId, sets RedirectUrl, and stores it
 * under NAME.
 */
package com.qihoo.socialize.handler;

import com.qihoo.socialize.Platform;

/**
 * Weibo sign-in configuration.
 */
public class Sina extends Platform {
    public static final String NAME = "sina";

    public String AppId;
    public String RedirectUrl;

    public Sina() {
        super(NAME);
    }
}
