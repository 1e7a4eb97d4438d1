package com.qihoo360.accounts.api.auth.i;

import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;

/**
 * Stand-in for the account SDK's RPC listener (the account SDK is not available).
 */
public interface IQucRpcListener {
    void onRpcSuccess(RpcResponseInfo info);

    void onRpcError(int errorType, int errorCode, String errorMsg, RpcResponseInfo info);
}
