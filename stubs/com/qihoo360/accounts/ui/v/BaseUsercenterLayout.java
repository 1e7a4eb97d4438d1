package com.qihoo360.accounts.ui.v;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.ui.a.AddAccountActivity;

/**
 * Stand-in for the account SDK's page base class (the account SDK is not available): a page
 * (or part of one) hosted by {@link AddAccountActivity}, through which it moves between pages and
 * reports a login.
 */
public class BaseUsercenterLayout extends LinearLayout {

    /** Whether phone numbers outside China may be used: the country row shows. */
    protected boolean mSupportOversea = true;

    public BaseUsercenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected AddAccountActivity getHost() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof AddAccountActivity) {
                return (AddAccountActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void setTitle(int resId) {
        Activity host = getHost();
        if (host != null) {
            host.setTitle(resId);
        }
    }

    public void setArguments(Bundle args) {
    }

    public void onResume() {
    }

    public void onDestory() {
    }

    public void closeLoadingDialog() {
    }

    public void onLoginSuccess(UserTokenInfo info) {
        getHost().handleLoginSuccess(info);
    }

    /** True: the page shows the error itself. */
    public boolean onLoginError(int errorType, int errorCode, String errorMsg) {
        return true;
    }

    public void showView(String key, Bundle args) {
        getHost().showView(key, args);
    }

    public void backView() {
        getHost().backView();
    }
}
