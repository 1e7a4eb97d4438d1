package com.login.manager;

import android.app.Activity;

import com.component.login.LoginStateListener;
import com.qihoo.socialize.AuthApi;
import com.qihoo.socialize.PlatformConfig;
import com.qihoo.socialize.Weixin;
import com.qihoo.socialize.handler.QQ;
import com.qihoo.socialize.handler.Sina;
import com.qihoo.socialize.handler.UsercenterQqHandler;
import com.qihoo.socialize.handler.UsercenterSinaHandler;
import com.qihoo.socialize.handler.UsercenterWxHandler;
import com.qihoo.utils.ContextUtils;

/**
 * The app's login switch (ComponentFactory.LoginSwitch): hands everything on to
 * {@link UserLoginManager}, after setting up the third-party sign-in platforms.
 */
public class LoginManager {

    private static final String WEIXIN_APP_ID = "wx_gamestore";
    private static final String QQ_APP_ID = "qq_gamestore";
    private static final String SINA_APP_KEY = "sina_gamestore";
    private static final String SINA_REDIRECT_URL = "http://api.gamestore.example/weibo/callback";

    /** Registers the WeChat, QQ and Weibo handlers and restores the stored session (UI thread). */
    public void init() {
        PlatformConfig.setWeixin(WEIXIN_APP_ID);
        PlatformConfig.setQQ(QQ_APP_ID);
        PlatformConfig.setSina(SINA_APP_KEY, SINA_REDIRECT_URL);
        AuthApi authApi = AuthApi.get(ContextUtils.getApplicationContext());
        authApi.registerHandler(Weixin.NAME, UsercenterWxHandler.class.getName());
        authApi.registerHandler(QQ.NAME, UsercenterQqHandler.class.getName());
        authApi.registerHandler(Sina.NAME, UsercenterSinaHandler.class.getName());
        UserLoginManager.getInstance();
    }

    /** Refreshes the restored session with the account server (UI thread). */
    public void start() {
        UserLoginManager.getInstance().autoLoginFromPreference();
    }

    public boolean isLoggedIn() {
        return UserLoginManager.getInstance().isLoggedIn();
    }

    public void addLoginStateListener(LoginStateListener listener) {
        UserLoginManager.getInstance().addListener(listener);
    }

    public void showLogin(Activity activity, String title, String from) {
        UserLoginManager.getInstance().startSocializeLogin(activity, title, from);
    }
}
