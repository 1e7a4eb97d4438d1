/*
 * Holds the fields of one tracker download reply: a message head, a 20-byte hash, and result and
 * count bytes.
 */
package com.qihoo.pdown.taskmgr;

class TrackerDownLoadRspV2 {
    msghead head;
    byte[] hash = new byte[20];
    byte result;
    byte supernode;
    byte count;
    byte reserved;
    int server_peer;
    int server_seed;
    int reserved2;
}
