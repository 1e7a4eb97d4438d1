package com.sina.weibo.sdk.exception;

/**
 * Stand-in for the Weibo SDK's exception (the Weibo sign-in service is not rebuilt).
 */
public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
