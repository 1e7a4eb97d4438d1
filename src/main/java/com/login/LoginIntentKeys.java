package com.login;

/**
 * Extras of the intents that open the user centre.
 */
public class LoginIntentKeys {
    public static final String LOGIN_OPERATION_STRING = "login_operation";
    public static final String LOGIN_OPERATION_LOGIN = "login";
    public static final String LOGIN_OPERATION_LOGIN_MOBILE = "login_mobile";
    public static final String LOGIN_ACCOUNT_STRING = "login_account";
}
