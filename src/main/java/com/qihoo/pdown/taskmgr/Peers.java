package com.qihoo.pdown.taskmgr;

/** One 20-byte peer entry of a tracker reply. */
class Peers {
    byte[] random = new byte[12];
    int ip;
    short port;
    byte Nat_type;
    byte version;
}
