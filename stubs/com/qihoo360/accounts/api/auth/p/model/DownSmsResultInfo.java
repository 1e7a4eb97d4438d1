package com.qihoo360.accounts.api.auth.p.model;

/**
 * Stand-in for the account SDK's SMS-send reply (the account SDK is not available): the vt
 * token of the sent code.
 */
public class DownSmsResultInfo {
    public final String vt;

    public DownSmsResultInfo(String vt) {
        this.vt = vt;
    }
}
