package com.qihoo.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.socialize.handler.HandlerManager;
import com.qihoo.socialize.handler.SocializeAuthHandler;

/**
 * Third-party sign-in of the app: the handlers registered per platform, an authorization through
 * one of them, and the activity results that its SDK waits for.
 */
public class AuthApi {

    private static AuthApi sInstance;

    private final Context mContext;
    private final HandlerManager mHandlerManager;
    /** The handler of the authorization under way: activity results go to it alone. */
    private SocializeAuthHandler mAuthorizing;

    private AuthApi(Context context) {
        mContext = context;
        mHandlerManager = new HandlerManager(context);
    }

    /** The instance of this application (a new one when the application changed). */
    public static synchronized AuthApi get(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new AuthApi(app);
        }
        return sInstance;
    }

    public void registerHandler(String platform, String handlerClassName) {
        mHandlerManager.registerHandler(platform, handlerClassName, false);
    }

    public SocializeAuthHandler getHandler(String platform) {
        return mHandlerManager.getHandler(platform);
    }

    /** Starts the platform's authorization; an unknown platform fails at once. */
    public void authorize(Activity activity, String platform, AuthListener listener) {
        SocializeAuthHandler handler = getHandler(platform);
        if (handler == null) {
            listener.onError(platform, 3, new SocializeException(30000, 0, platform + " is not set up"));
            return;
        }
        mAuthorizing = handler;
        handler.authorize(activity, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAuthorizing != null) {
            mAuthorizing.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The login page stopped, as it does while a platform's app is in front: the authorization
     * under way keeps waiting for its result, so nothing is released here.
     */
    public void onStop() {
    }
}
