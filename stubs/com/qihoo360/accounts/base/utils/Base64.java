package com.qihoo360.accounts.base.utils;

/**
 * Stand-in for the account SDK's Base64 (the account SDK is not available). It serves only the
 * hidden key strings of CommonUtils, which stay undecoded: it decodes nothing.
 */
public class Base64 {
    public static byte[] decode(String str, int flags) {
        throw new UnsupportedOperationException("the account SDK key strings stay undecoded");
    }
}
