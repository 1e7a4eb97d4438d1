package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.model.UserTokenInfo;

/**
 * Stand-in for the account SDK's token refresh listener (the account SDK is not available).
 */
public interface IRefreshListener {
    void onRefreshSuccess(UserTokenInfo info);

    void onRefreshError(int errorType, int errorCode, String errorMsg);

    void onInvalidQT(String errorMsg);
}
