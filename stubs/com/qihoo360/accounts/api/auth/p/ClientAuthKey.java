package com.qihoo360.accounts.api.auth.p;

/**
 * Stand-in for the account SDK's client key (the account SDK is not available). The real key
 * is hidden in the app and stays so; the in-process account server needs none.
 */
public class ClientAuthKey {
    private static final ClientAuthKey INSTANCE = new ClientAuthKey();

    private ClientAuthKey() {
    }

    public static ClientAuthKey getInstance() {
        return INSTANCE;
    }
}
