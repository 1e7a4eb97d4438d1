/*
 * Per-peer state: address, port, NAT and version bytes, up and down volumes, piece counts and
 * ticks, a 20-byte id and a BitField of held pieces.
 */
package com.qihoo.pdown.taskmgr;

public class PeerInfo {
    int m_state;
    int m_ip;
    short m_port;
    byte m_nat;
    byte m_version;
    long m_dnvolume;
    long m_upvolume;
    boolean m_incoming;
    byte[] m_id = new byte[20];
    int m_cid;
    long m_last_recv_piece_tick;
    long m_last_send_piece_tick;
    BitField m_bfHave = new BitField();
    int m_down_piece_count;
    int m_up_piece_count;
    int m_last_request_piece;
}
