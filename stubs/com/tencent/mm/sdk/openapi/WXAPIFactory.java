package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the WeChat SDK (the WeChat sign-in service is not rebuilt). WeChat counts as
 * installed when its package is. An authorization request is answered the way the WeChat app
 * answers: it starts the app's activity for {@link #ACTION_RESP} with the response in the intent,
 * which that activity hands to handleIntent. A request with a scope is granted (a fresh code, the
 * request's state), one without a scope is denied. The device has one WeChat user; a code it
 * issued stands for that user's open id, which {@link #openIdOf} gives to the account server.
 */
public class WXAPIFactory {

    public static final String ACTION_RESP = "com.tencent.mm.sdk.openapi.ACTION_RESP";
    static final String WX_PACKAGE = "com.tencent.mm";
    private static final String EXTRA_TYPE = "wx_resp_type";
    private static final String EXTRA_ERR_CODE = "wx_resp_err_code";
    private static final String EXTRA_ERR_STR = "wx_resp_err_str";
    private static final String EXTRA_CODE = "wx_resp_code";
    private static final String EXTRA_STATE = "wx_resp_state";
    private static final String EXTRA_LANG = "wx_resp_lang";
    private static final String EXTRA_COUNTRY = "wx_resp_country";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String OPEN_ID = "o" + Long.toHexString(RANDOM.nextLong());
    private static final Set<String> CODES = Collections.synchronizedSet(new HashSet<String>());

    /** What WeChat's server answers to a code exchange: the user's open id, or null for a code it never issued. */
    public static String openIdOf(String code) {
        return CODES.contains(code) ? OPEN_ID : null;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(context.getApplicationContext());
    }

    private static final class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return !TextUtils.isEmpty(appId);
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendAuth.Req) || !isWXAppInstalled()) {
                return false;
            }
            SendAuth.Req auth = (SendAuth.Req) req;
            Intent intent = new Intent(ACTION_RESP).setPackage(context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_TYPE, SendAuth.TYPE);
            intent.putExtra(EXTRA_STATE, auth.state);
            if (TextUtils.isEmpty(auth.scope)) {
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_AUTH_DENIED);
                intent.putExtra(EXTRA_ERR_STR, "auth denied");
            } else {
                byte[] b = new byte[16];
                RANDOM.nextBytes(b);
                StringBuilder code = new StringBuilder();
                for (byte x : b) {
                    code.append(String.format("%02x", x & 0xff));
                }
                CODES.add(code.toString());
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                intent.putExtra(EXTRA_CODE, code.toString());
                intent.putExtra(EXTRA_LANG, "zh_CN");
                intent.putExtra(EXTRA_COUNTRY, "CN");
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != SendAuth.TYPE) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
            resp.code = intent.getStringExtra(EXTRA_CODE);
            resp.state = intent.getStringExtra(EXTRA_STATE);
            resp.lang = intent.getStringExtra(EXTRA_LANG);
            resp.country = intent.getStringExtra(EXTRA_COUNTRY);
            handler.onResp(resp);
            return true;
        }
    }
}
