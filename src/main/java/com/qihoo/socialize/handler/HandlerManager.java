/*
 * Keeps a registry that maps platform names to handler class names and creates handler instances
 * by reflection. registerHandler records class names and can build instances at once;
 * initAllHandlers fills in instances for every configured platform. getHandler returns the cached
 * or newly built instance after calling its onCreate with the context and the platform config from
 * PlatformConfig. Handlers that fail to load are stored as null.
 */
package com.qihoo.socialize.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.socialize.Platform;
import com.qihoo.socialize.PlatformConfig;

import java.util.HashMap;
import java.util.Map;

public class HandlerManager {

    private Context mContext;

    /**
     * Cached instances keyed by platform name; a key may map to null when creation failed.
     */
    private Map<String, SocializeAuthHandler> mHandlers;
    /**
     * Platform name to fully qualified handler class name, filled only by registerHandler.
     */
    private Map<String, String> mHandlerConfigs;

    public HandlerManager(Context context) {
        mHandlers = new HashMap<>();
        mHandlerConfigs = new HashMap<>();
        mContext = context;
    }

    /**
     * 初始化所有的handler实例
     */
    public void initAllHandlers() {
        // Entries that already hold a non-null instance are kept; only missing or null ones are
        // created again.
        for (Map.Entry<String, String> configEntry : mHandlerConfigs.entrySet()) {
            String platformName = configEntry.getKey();
            SocializeAuthHandler handler = mHandlers.get(platformName);
            if (handler == null) {
                String className = configEntry.getValue();
                handler = createHandler(className);
            }
            mHandlers.put(platformName, handler);
        }
    }

    /**
     * Needs a public no-argument constructor. Any failure, including a null class name or a class
     * that is not a SocializeAuthHandler, is logged and yields null.
     */
    private SocializeAuthHandler createHandler(String className) {
        SocializeAuthHandler handler = null;
        try {
            Class<?> handlerClazz = Class.forName(className);
            handler = (SocializeAuthHandler) handlerClazz.newInstance();
        } catch (Exception e) {
            Log.e("TAG", className + " not found");
            e.printStackTrace();
        }
        return handler;
    }

    /**
     * 创建 SocialHandler
     *
     * @param platform platform 平台
     */
    public SocializeAuthHandler getHandler(String platform) {
        SocializeAuthHandler handler = null;
        // Builds an instance only when the platform has no cache key at all. A key cached with
        // null returns null without a retry, and an unregistered platform passes null to
        // createHandler, which then yields null.
        if ((handler = mHandlers.get(platform)) == null && !mHandlers.keySet().contains(platform)) {
            handler = createHandler(mHandlerConfigs.get(platform));
        }

        if (handler != null) {
            Platform platformClazz = PlatformConfig.getPlatform(platform);
            // onCreate runs on every getHandler call, so the handler is re-initialized with the
            // context and platform config each time it is fetched.
            handler.onCreate(mContext, platformClazz);
        }

        // Caches even a null result, so later calls for this platform will not try creation again.
        mHandlers.put(platform, handler);
        return handler;
    }

    /**
     * Ignores empty names. A new class name replaces the stored one; with needInit an instance is
     * built at once, otherwise the previously cached instance stays in place. Registering the same
     * class again builds an instance only when needInit is set and none, or null, is cached.
     */
    public void registerHandler(String platformName, String handlerClassName, boolean needInit) {
        if (!TextUtils.isEmpty(handlerClassName) && !TextUtils.isEmpty(platformName)) {
            String currentClassName = mHandlerConfigs.get(platformName);
            if (handlerClassName.equals(currentClassName) == false) {
                mHandlerConfigs.put(platformName, handlerClassName);
                if (needInit) {
                    SocializeAuthHandler handler = createHandler(handlerClassName);
                    mHandlers.put(platformName, handler);
                }
            } else if (needInit && mHandlers.get(platformName) == null) {
                SocializeAuthHandler handler = createHandler(handlerClassName);
                mHandlers.put(platformName, handler);
            }
        }
    }

}
