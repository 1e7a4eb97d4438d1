package com.qihoo.socialize;

/**
 * A failed third-party authorization: made from the error type, the platform's own code and its
 * message (or cause).
 */
public class SocializeException extends Exception {

    public SocializeException(int errorType, int errorCode, String message) {
        super(message);
    }

    public SocializeException(int errorType, String message, Throwable cause) {
        super(message, cause);
    }
}
