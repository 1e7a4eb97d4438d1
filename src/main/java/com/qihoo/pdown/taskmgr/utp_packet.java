/*
 * One uTP packet: its bytes, payload and length, send time, transmission count and resend flag.
 */
package com.qihoo.pdown.taskmgr;

class utp_packet {
    int transmissions;
    boolean need_resend;
    int payload;
    int length;
    byte[] data;
    long time_sent;
}
