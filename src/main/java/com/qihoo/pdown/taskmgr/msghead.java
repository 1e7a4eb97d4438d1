package com.qihoo.pdown.taskmgr;

/** 8-byte tracker message head: length, command, sequence (big-endian). */
class msghead {
    short len;
    short command;
    int sequence;

    static int Len() {
        return 8;
    }
}
