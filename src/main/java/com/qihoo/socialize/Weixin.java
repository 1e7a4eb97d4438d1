/*
 * PlatformConfig.setWeixin builds this, fills AppId and stores it under NAME.
 */
package com.qihoo.socialize;

/**
 * WeChat sign-in configuration.
 */
public class Weixin extends Platform {
    public static final String NAME = "weixin";

    public String AppId;

    public Weixin() {
        super(NAME);
    }
}
