package com.qihoo360.accounts;

/**
 * Stand-in for the account SDK's QihooAccount (the account SDK is not available): one signed-in
 * account with its Q and T tokens.
 */
public class QihooAccount {
    public final String mAccount;
    public final String mQID;
    public final String mQ;
    public final String mT;

    public QihooAccount(String account, String qid, String q, String t) {
        mAccount = account;
        mQID = qid;
        mQ = q;
        mT = t;
    }
}
