/*
 * Receives WeChat SDK callbacks. On creation and on each new intent it fetches the "weixin"
 * handler from AuthApi and lets that handler's IWXAPI parse the intent, with this activity as the
 * event handler. Each request or response is then passed to the handler's own event handler, and
 * the activity closes itself. dealWxHandler expects AuthApi to return a UsercenterWxHandler for
 * "weixin".
 */
package com.qihoo.socialize.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.socialize.AuthApi;
import com.qihoo.socialize.handler.UsercenterWxHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 接收微信回调，并转交给微信授权处理器处理。
 */
public class WxCallbackActivity extends Activity implements IWXAPIEventHandler {

    private UsercenterWxHandler mWxHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dealWxHandler(getIntent());
    }

    private void dealWxHandler(Intent intent) {
        mWxHandler = (UsercenterWxHandler) AuthApi.get(getApplicationContext()).getHandler("weixin");
        mWxHandler.getWXApi().handleIntent(intent, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest callback rather than
        // the one that launched the activity.
        setIntent(intent);
        dealWxHandler(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        if (mWxHandler != null) {
            mWxHandler.getWxEventHandler().onReq(req);
        }
        // Finishes whether or not a handler was found, so this transient screen never stays open.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (mWxHandler != null) {
            mWxHandler.getWxEventHandler().onResp(resp);
        }
        finish();
    }
}
