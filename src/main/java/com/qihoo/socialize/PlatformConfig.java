package com.qihoo.socialize;

import com.qihoo.socialize.handler.QQ;
import com.qihoo.socialize.handler.Sina;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured sign-in platforms by name ("weixin", "qq", "sina").
 */
public class PlatformConfig {

    private static final Map<String, Platform> PLATFORMS = new HashMap<String, Platform>();

    public static synchronized void setWeixin(String appId) {
        Weixin weixin = new Weixin();
        weixin.AppId = appId;
        PLATFORMS.put(weixin.getName(), weixin);
    }

    public static synchronized void setQQ(String appId) {
        QQ qq = new QQ();
        qq.AppId = appId;
        PLATFORMS.put(qq.getName(), qq);
    }

    public static synchronized void setSina(String appKey, String redirectUrl) {
        Sina sina = new Sina();
        sina.AppId = appKey;
        sina.RedirectUrl = redirectUrl;
        PLATFORMS.put(sina.getName(), sina);
    }

    /** The platform of that name, or null when it was not configured. */
    public static synchronized Platform getPlatform(String name) {
        return PLATFORMS.get(name);
    }
}
