/*
 * Groups one peer connection's PeerInfo, CP2PClient, three long timestamps and a Traffic record.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Traffic;

public class P2pConnInfo {
    PeerInfo m_ppeer;
    CP2PClient m_pclient;
    long m_startms;
    long m_connms;
    long m_bitms;
    Traffic m_traffic;
}
