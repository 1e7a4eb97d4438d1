package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.p.model.DownSmsResultInfo;

/**
 * Stand-in for the account SDK's SMS-login code listener (the account SDK is not available).
 */
public interface ILoginSendSmsListener {
    void onSendSmsCodeSuccess(DownSmsResultInfo info, boolean needCaptcha);

    void onSendSmsCodeError(int errorType, int errorCode, String errorMsg);

    void onLoginNeedCaptcha();

    void onLoginWrongCaptcha();
}
