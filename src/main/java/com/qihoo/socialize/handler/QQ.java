/*
 * PlatformConfig.setQQ builds this, fills AppId afterwards, and stores it keyed by NAME.
 */
package com.qihoo.socialize.handler;

import com.qihoo.socialize.Platform;

/**
 * QQ sign-in configuration.
 */
public class QQ extends Platform {
    public static final String NAME = "qq";

    public String AppId;

    public QQ() {
        super(NAME);
    }
}
