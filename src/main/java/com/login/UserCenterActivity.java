package com.login;

import android.os.Bundle;
import android.text.TextUtils;

import com.component.login.UserLoginInfo;
import com.login.manager.UserLoginManager;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.ui.a.AddAccountActivity;
import com.qihoo360.accounts.ui.model.AddAccountsUtils;
import com.qihoo360.accounts.ui.v.SmsVerifyLoginView;

/**
 * The user centre: the account pages (phone number, SMS-code login, find password by SMS). With
 * LOGIN_OPERATION_LOGIN_MOBILE and an account it opens on the SMS-code login for that number. A
 * login is finished by the login manager, which closes this screen.
 */
public class UserCenterActivity extends AddAccountActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String account = getIntent().getStringExtra(LoginIntentKeys.LOGIN_ACCOUNT_STRING);
        if (LoginIntentKeys.LOGIN_OPERATION_LOGIN_MOBILE.equals(
                getIntent().getStringExtra(LoginIntentKeys.LOGIN_OPERATION_STRING)) && !TextUtils.isEmpty(account)) {
            String countryCode = AddAccountsUtils.getSharedprefrencesCountry(this).getCountryCode();
            showView(KEY_SMS_VERIFY_LOGIN, SmsVerifyLoginView.generateArgs(countryCode, account, false, account, null));
        }
    }

    /** The account pages do not name a platform: their logins are mobile logins. */
    @Override
    public void handleLoginSuccess(UserTokenInfo info) {
        info.mPlantformName = UserLoginInfo.PLATFORM_MOBILE;
        UserLoginManager.getInstance().completeLogin(info, this, false);
    }
}
