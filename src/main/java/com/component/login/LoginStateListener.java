package com.component.login;

/**
 * Told by the login manager when the user logs in or out, and when the user's data changes.
 */
public interface LoginStateListener {

    /**
     * @param isLogined true after a login (or a kept session), false after a logout
     * @param source    where the login was asked for, e.g. "autoLogin", or "" when unknown
     */
    void onLoginStateChange(boolean isLogined, Object source);

    void onLoginChange(UserLoginInfo userLoginInfo);
}
