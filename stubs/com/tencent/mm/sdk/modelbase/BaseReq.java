package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's request base (the WeChat sign-in service is not rebuilt).
 */
public abstract class BaseReq {
    public abstract int getType();
}
