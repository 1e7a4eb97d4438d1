/*
 * Supplies a sign-in activity base that registers the social login layout and the user-info
 * completion layout, then forwards activity results and stop events to the shared AuthApi. All
 * three waiting-dialog queries answer true here, and subclasses can override them per platform.
 */
package com.qihoo.socialize.a;

import android.content.Intent;

import com.qihoo.socialize.AuthApi;
import com.qihoo360.accounts.ui.a.AddAccountActivity;
import com.qihoo360.socializeui.R;

/**
 * 添加用户的Activiy.
 */
public abstract class SocializeAddAccountActivity extends AddAccountActivity implements IShowDialogListener {

    public static final String KEY_COMPLETE_USER_INFO = "complete_user_info";

    /**
     * 配置登录界面和填写用户信息界面
     */
    public SocializeAddAccountActivity() {
        super();
        // 配置界面
        setPage("login_view", R.layout.qihoo_accounts_socialize_login);

        setPage(KEY_COMPLETE_USER_INFO, R.layout.qihoo_accounts_complete_user_info);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the base class has handled the result, so the authorization flow sees every
        // result returned to this activity.
        AuthApi.get(getApplicationContext()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AuthApi.get(getApplicationContext()).onStop();
    }

    @Override
    public boolean showWeixinAuthWatingDialog() {
        return true;
    }

    @Override
    public boolean showQqAuthWatingDialog() {
        return true;
    }

    @Override
    public boolean showSinaAuthWatingDialog() {
        return true;
    }
}
