package com.tencent.tauth;

/**
 * Stand-in for the Tencent QQ SDK's IUiListener (the QQ sign-in service is not rebuilt).
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
