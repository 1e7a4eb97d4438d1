/*
 * Runs WeChat login. onCreate registers an IWXAPI for the platform's AppId, and authorize sends a
 * SendAuth request carrying a fresh random state when WeChat is installed. The event handler
 * exposed by getWxEventHandler, which WxCallbackActivity calls, passes auth responses to
 * onAuthCallback. A success counts only when its state matches the pending one and then reports
 * code, country, lang, state and url; cancel or denial reports code 2, and any other error reports
 * code 3.
 */
package com.qihoo.socialize.handler;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.socialize.AuthListener;
import com.qihoo.socialize.Platform;
import com.qihoo.socialize.SocializeException;
import com.qihoo.socialize.Weixin;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * 微信 授权处理器
 */
public class UsercenterWxHandler extends SocializeAuthHandler {

    /**
     * 微信好友的默认授权域
     */
    private static final String DEFAULT_SCOPE = "snsapi_userinfo,snsapi_friend,snsapi_message";

    /**
     * One generator shared by all instances supplies unpredictable state tokens.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    private AuthListener mAuthListener;
    private String mAuthScope = DEFAULT_SCOPE;
    /**
     * State of the latest request; null when none is pending or after a matching success has used
     * it.
     */
    private String mAuthState;

    private IWXAPI mWXApi;

    private IWXAPIEventHandler mWxEventHandler = new IWXAPIEventHandler() {
        @Override
        public void onReq(BaseReq baseReq) {
            // 处理请求，当前无需处理。
        }

        @Override
        public void onResp(BaseResp baseResp) {
            // 只处理授权（SendAuth）的回应
            switch (baseResp.getType()) {
                case 1:
                    SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                    onAuthCallback(authResp);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Context context, Platform platform) {
        super.onCreate(context, platform);
        // Reads mPlatform set by super.onCreate, so this must follow that call; the platform must
        // be a Weixin config.
        Weixin weixinConfig = (Weixin) mPlatform;

        Context applicationContext = context.getApplicationContext();
        mWXApi = WXAPIFactory.createWXAPI(applicationContext, weixinConfig.AppId);
        mWXApi.registerApp(weixinConfig.AppId);
    }

    private boolean isWeixinInstalled() {
        return mWXApi.isWXAppInstalled();
    }

    public void setAuthScope(String... scopes) {
        // Example: setAuthScope("snsapi_userinfo") sends only that scope; with no arguments the
        // scope becomes "".
        mAuthScope = TextUtils.join(",", scopes);
    }

    private static String newAuthState() {
        // 130 random bits written in base 32, giving at most 26 characters.
        return new BigInteger(130, STATE_RANDOM).toString(32);
    }

    protected void onAuthCallback(SendAuth.Resp resp) {
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // A success with a missing or different state is dropped with only a log line, so the
            // listener hears nothing. A repeated delivery of the same response is also dropped,
            // because the state was cleared.
            if (mAuthState == null || !mAuthState.equals(resp.state)) {
                Log.w("TAG", "weixin authorize state mismatch");
                return;
            }
            // Clearing makes each state single-use.
            mAuthState = null;
            HashMap<String, String> response = new HashMap<>();
            response.put("code", resp.code);
            response.put("country", resp.country);
            response.put("lang", resp.lang);
            response.put("state", resp.state);
            response.put("url", resp.url);

            // mAuthListener is set only by authorize, so responses are expected only after a
            // request from this handler.
            mAuthListener.onComplete("weixin", 1, response);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL || resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            mAuthListener.onCancel("weixin", 2);
        } else {
            // Example: errCode -1 with errStr "x" gives "weixin authorize error (-1):x", wrapped
            // under code 30001.
            CharSequence errorMsg = TextUtils.concat("weixin authorize error (", String.valueOf(resp.errCode), "):",
                    resp.errStr);
            SocializeException e = new SocializeException(30001, resp.errCode, errorMsg.toString());
            mAuthListener.onError("weixin", 3, e);
        }
    }


    @Override
    public void authorize(Activity activity, AuthListener listener) {
        mAuthListener = listener;

        if (isWeixinInstalled()) {
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = mAuthScope;
            // A new state for each request, so a response to any earlier request no longer
            // matches.
            mAuthState = newAuthState();
            req.state = mAuthState;

            mWXApi.sendReq(req);
            Log.d("TAG", "send req");
        } else {
            // Reported at once without sending a request.
            SocializeException t = new SocializeException(30000, 35003, "wechat not installed.");
            mAuthListener.onError("weixin", 3, t);
        }
    }

    public IWXAPI getWXApi() {
        return mWXApi;
    }

    public IWXAPIEventHandler getWxEventHandler() {
        return mWxEventHandler;
    }
}
