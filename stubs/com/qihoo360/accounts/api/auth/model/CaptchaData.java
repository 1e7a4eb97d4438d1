package com.qihoo360.accounts.api.auth.model;

/**
 * Stand-in for the account SDK's captcha (the account SDK is not available): the image as
 * PNG bytes and the id ("sc") that is sent back with the typed text.
 */
public class CaptchaData {
    public byte[] bytes;
    public String sc;
}
