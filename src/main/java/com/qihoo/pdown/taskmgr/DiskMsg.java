package com.qihoo.pdown.taskmgr;

import java.util.concurrent.Semaphore;

/** One queued disk request; ret is 0 on success. */
class DiskMsg {
    int id;
    int cid;
    int type;
    int length;
    int ret;
    boolean bParam;
    boolean bsyn;
    byte[] buffer;
    long offset;
    String strData;
    Semaphore sem;
}
