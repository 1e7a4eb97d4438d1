package com.qihoo360.accounts.api;

/**
 * Stand-in for the account SDK's CoreConstant (the account SDK is not available).
 */
public class CoreConstant {
    /** What an RPC reply's data key is read as: an object (the default, also for null) or a string. */
    public enum ResponseDataType {
        RESPONSE_JSONOBJECT, RESPONSE_STRING
    }
}
