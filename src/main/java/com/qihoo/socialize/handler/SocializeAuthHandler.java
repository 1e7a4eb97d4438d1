/*
 * Base for platform login handlers: onCreate stores the context and platform config before
 * authorize starts a login that reports to an AuthListener, and onActivityResult does nothing
 * unless a subclass consumes returned results.
 */
package com.qihoo.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.socialize.AuthListener;
import com.qihoo.socialize.Platform;

/**
 * 授权处理器
 */
public abstract class SocializeAuthHandler {

    protected Platform mPlatform;
    protected Context mContext;


    public void onCreate(Context context, Platform platform) {
        mContext = context;
        mPlatform = platform;
    }

    public abstract void authorize(Activity activity, AuthListener listener);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

}
