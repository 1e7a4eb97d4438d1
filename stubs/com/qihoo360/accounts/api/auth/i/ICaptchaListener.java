package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.model.CaptchaData;

/**
 * Stand-in for the account SDK's captcha listener (the account SDK is not available).
 */
public interface ICaptchaListener {
    void onCaptchaSuccess(CaptchaData captcha);

    void onCaptchaError(int errorCode);
}
