package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;

import org.json.JSONObject;

/**
 * Stand-in for the account SDK's login listener (the account SDK is not available).
 */
public interface ILoginListener {
    void onLoginSuccess(UserTokenInfo info);

    void onLoginError(int errorType, int errorCode, String errorMsg, JSONObject result);

    void onLoginNeedCaptcha();

    void onLoginWrongCaptcha();

    void onLoginNeedDynaminPwd(int errorType, String errorMsg, JSONObject result);

    void onLoginNeedEmailActive(String userName, String url);
}
