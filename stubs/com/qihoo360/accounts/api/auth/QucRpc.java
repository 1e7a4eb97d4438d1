package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qihoo360.accounts.api.AccountServer;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.i.IQucRpcListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * Stand-in for the account SDK's RPC call (the account SDK is not available): sends a method
 * with its parameters and the Q/T cookies to the in-process {@link AccountServer} and calls the
 * listener back on the given looper: errno 0 -> onRpcSuccess, else onRpcError (type 10002).
 */
public class QucRpc {

    /** Error type of a reply whose errno is not 0. */
    public static final int ERROR_TYPE_SERVER = 10002;

    /** Turns a reply body into a response object; null means an unreadable reply. */
    public interface RpcParserListener {
        RpcResponseInfo parser(String body);
    }

    private final Handler handler;
    private final IQucRpcListener listener;

    public QucRpc(Context context, ClientAuthKey key, Looper looper, IQucRpcListener listener) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    public void request(String method, List<NameValuePair> params, Map<String, String> cookies,
                        CoreConstant.ResponseDataType type) {
        request(method, params, cookies, null, type, null);
    }

    public void request(String method, List<NameValuePair> params, Map<String, String> cookies,
                        List<String> cookieNames, RpcParserListener parser) {
        AccountServer.Reply reply = AccountServer.get().call(method, toMap(params), cookies);
        RpcResponseInfo info = parser.parser(reply.body.toString());
        if (info != null) {
            info.getCookies().putAll(reply.cookies);
        }
        deliver(info);
    }

    public void request(String method, List<NameValuePair> params, Map<String, String> cookies,
                        List<String> cookieNames, CoreConstant.ResponseDataType type, String dataKey) {
        AccountServer.Reply reply = AccountServer.get().call(method, toMap(params), cookies);
        RpcResponseInfo info = new RpcResponseInfo();
        info.setReply(reply.body, dataKey, reply.cookies);
        deliver(info);
    }

    private void deliver(final RpcResponseInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    listener.onRpcError(ERROR_TYPE_SERVER, -1, "unreadable reply", new RpcResponseInfo());
                } else if (info.errno == 0) {
                    listener.onRpcSuccess(info);
                } else {
                    listener.onRpcError(ERROR_TYPE_SERVER, info.errno, info.errmsg, info);
                }
            }
        });
    }

    static Map<String, String> toMap(List<NameValuePair> params) {
        Map<String, String> map = new HashMap<String, String>();
        if (params != null) {
            for (NameValuePair pair : params) {
                map.put(pair.getName(), pair.getValue());
            }
        }
        return map;
    }
}
