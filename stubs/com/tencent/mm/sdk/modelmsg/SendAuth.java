/*
 * Only fields and type codes; unlike the WeChat SDK, these messages have no checkArgs or Bundle
 * conversion.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's authorization messages (the WeChat sign-in service is not rebuilt).
 */
public final class SendAuth {

    public static final int TYPE = 1;

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String country;
        public String lang;
        public String state;
        public String url;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
