/*
 * Manages the peer-to-peer side of one download task. It asks the tracker for peers and parses the
 * tracker's binary reply into PeerInfo records. For each new peer it opens a CP2PClient connection
 * under a CID taken from the shared CID manager, then routes protocol events (connect, bitfield,
 * data, have, error, release) to that connection by CID. State lives in two collections: m_peervct
 * holds every known peer keyed by IP and port, and m_p2pconnmap maps each live CID to a
 * P2pConnInfo that points back at its peer. InitP2pMgr supplies the hash, file length and task id
 * used by later queries and connections; UnInit or AsyncStopP2pMgr releases every client and CID.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.CID;
import com.qihoo.pdown.uitls.QHLogger;
import com.qihoo.pdown.uitls.Traffic;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

public class P2pMgr {

    /**
     * Values stored in PeerInfo.m_state: __addpeer sets IDLE, OnNotifyP2PConnect sets AVAIL, and
     * error or release sets ERROR. Every Send* method and SendAnnouceHave act only on AVAIL peers.
     */
    public int PEER_STATE_TYPE_IDLE = 0;
    public int PEER_STATE_TYPE_AVAIL = 1;
    public int PEER_STATE_TYPE_ERROR = 2;
    public int PEER_STATE_TYPE_NOTCARE = 3;
    public int PEER_STATE_TYPE_BUTT = 4;
    /**
     * Binary form of m_pHash, SHA1HashSize bytes long, filled by Base.String2Hash. It is sent in
     * tracker queries and metafile requests, and passed to each client's InitTask.
     */
    byte[] m_bHash;
    String m_pHash;
    /**
     * Default cap that __init copies into m_nMaxPeers; InitP2pMgr overrides it with the caller's
     * value.
     */
    public int P2PMGR_MAX_PEERS_NUM = 50;
    Traffic m_stTraffic = new Traffic();
    private boolean m_bInit;
    private long m_i64FileLen; // 文件大小
    private int m_nPieceNum; // 总分片数号
    private int m_ulTaskId;
    private long m_ulStartTick;// 上次发送tracker请求种子时刻
    private int m_nTimeOutMs;// 超时时间
    private int m_nMaxPeers;// 最大Peer数
    /**
     * Counts tracker peers accepted by OnNotifyP2PPeers, including ones whose connection setup
     * failed; nothing here decrements it.
     */
    private int m_nPeers;// 当前调度过的PEER数
    private int m_nErrcode;// 错误码
    /**
     * Each OnNotifyP2PConnect consumes one unit and sends a metafile request, so a value of N
     * sends requests to the first N peers that connect.
     */
    private int m_nReqTorrent;// 分片种子下载需求种子

    /**
     * Zero means no tracker query has gone out yet, which makes CheckTimeout query immediately.
     */
    private int m_nSendGetPeerCount;// 发送Get message次数

    /**
     * Every peer ever added, keyed by IP and port. Entries stay after their connection is removed,
     * so OnNotifyP2PPeers will not re-add the same address.
     */
    private Vector<PeerInfo> m_peervct = new Vector<PeerInfo>();
    /**
     * Live connections keyed by CID; its size drives the re-query threshold in CheckTimeout.
     */
    private Map<Integer, P2pConnInfo> m_p2pconnmap = new HashMap<Integer, P2pConnInfo>();

    /**
     * Shared engine singletons, fetched once when the manager is constructed.
     */
    private TaskMgr taskMgr = Engine.getTaskMgrInstance();
    private CID cidMgr = Engine.getCIDInstance();
    private CTrackerAgent tracker = Engine.getTrackerInstance();

    /**
     * Same effect as AsyncStopP2pMgr: frees all CIDs, releases clients and forgets all peers.
     */
    public void UnInit() {
        __clearup();
    }


    public P2pMgr() {
        __init();
    }

    /**
     * The file length only takes effect if none has been set yet, because SetFileLen ignores later
     * calls. Always returns true.
     */
    public boolean InitP2pMgr(String pHash, long i64FileLen, int ulTaskId,
                              int nMaxPeers) {
        m_pHash = pHash;
        m_bHash = new byte[Base.SHA1HashSize];
        Base.String2Hash(m_pHash, m_bHash);
        SetFileLen(i64FileLen);
        m_ulTaskId = ulTaskId;
        m_nMaxPeers = nMaxPeers;
        m_bInit = true;
        return true;
    }

    /**
     * Sets m_bInit itself, so a manager stopped by AsyncStopP2pMgr can query again; the hash and
     * task id survive __clearup.
     */
    public boolean AsyncStartP2pMgr() {
        m_bInit = true;
        SendRequestPeers();
        return true;
    }

    public boolean AsyncStopP2pMgr() {
        __clearup();
        return true;
    }

    /**
     * Meant to be polled. After the first query, it re-queries only while live connections are
     * fewer than a fifth of __getMaxSeedNum. With m_nMaxPeers 50 that is fewer than 10; with
     * m_nMaxPeers 3 the floor of 5 gives 5/5 = 1, so it re-queries only with no connections. It
     * waits the full timeout (30000 ms by default), or a third of it (10000 ms) when
     * Base.TrackerSendFail is set, clearing that flag.
     */
    public void CheckTimeout() {
        if (m_nSendGetPeerCount == 0) { // 马上请求第一次
            SendRequestPeers();
        } else if (m_p2pconnmap.size() < __getMaxSeedNum() / 5) {
            long curr = System.currentTimeMillis();
            if (curr - m_ulStartTick > m_nTimeOutMs) {
                SendRequestPeers();
            } else if (Base.TrackerSendFail == true) {
                if (curr - m_ulStartTick > m_nTimeOutMs / 3) {
                    Base.TrackerSendFail = false;
                    SendRequestPeers();
                }
            }
        }
    }

    /**
     * A connection counts as idle when its last send tick, last receive tick and start time are
     * all older than 15000 ms. __addcid zeroes both ticks, so a new connection is judged by
     * m_startms alone. Idle connections are only reported to taskMgr; this loop does not remove
     * them.
     */
    public void DelTimeoutPeers() {
        int cid = 0;
        long curr;

        curr = System.currentTimeMillis();

        Iterator<Entry<Integer, P2pConnInfo>> mapit = m_p2pconnmap.entrySet().iterator();

        while (mapit.hasNext()) {
            Entry<Integer, P2pConnInfo> element = mapit.next();
            cid = element.getKey();
            P2pConnInfo pP2pInfo = (P2pConnInfo) element.getValue();
            if (pP2pInfo != null
                    && (curr - 15000)
                    > pP2pInfo.m_ppeer.m_last_send_piece_tick
                    && (curr - 15000)
                    > pP2pInfo.m_ppeer.m_last_recv_piece_tick
                    && (curr - 15000)
                    > pP2pInfo.m_startms) {
                taskMgr.NotifyP2PRelease(pP2pInfo.m_pclient.m_nTaskID, cid);
            }
        }

    }


    public void DumpLog() {
    }

    /**
     * A peer whose bitfield covers every piece is reported to taskMgr for release.
     */
    public void DisconnectUselessSeeds() {
        Iterator<Entry<Integer, P2pConnInfo>> mapit = m_p2pconnmap.entrySet().iterator();
        while (mapit.hasNext()) {
            Entry<Integer, P2pConnInfo> element = mapit.next();
            int cid = element.getKey();
            P2pConnInfo pP2pInfo = (P2pConnInfo) element.getValue();
            if (pP2pInfo == null) {
                continue;
            }

            if (pP2pInfo.m_ppeer.m_state == PEER_STATE_TYPE_AVAIL) {
                int nNums = pP2pInfo.m_ppeer.m_bfHave.DoneCount();
                // The m_nPieceNum > 0 check matters because before a file length is known the
                // piece count is 0, and every available peer would otherwise match.
                if (m_nPieceNum > 0 && nNums >= m_nPieceNum) {
                    //Seed仍在占用连接
                    taskMgr.NotifyP2PRelease(pP2pInfo.m_pclient.m_nTaskID, cid);
                }
            }
        }

    }


    public int GetSeedNum() {
        return 0;
    }

    public void GetP2PStatInfo(long[] pStartOff,
                               int[] pSeedBytesDown,
                               int[] pNormalBytesDown,
                               int[] pNormalBytesUp,
                               int[] pNormalSockNum,
                               int[] pLastP2PSockSndMs,
                               long[] pLastP2PDataSndMs,
                               long[] pSockConnTimes,
                               int[] pfSockConnSpend,
                               int[] pfSockBitFSpend,
                               long[] pP2PSrcNum) {
    }

    public long GetFileLen() {
        return m_i64FileLen;
    }

    public P2pConnInfo GetConnInfo(int cid) {
        return __getcid(cid);
    }

    public PeerInfo GetPeerInfo(int nPeerIP, int nPeerPort) {
        return __findpeer(nPeerIP, nPeerPort);
    }

    public int GetErrcode() {
        return m_nErrcode;
    }

    public int GetPeerNum() {
        return m_peervct.size();
    }

    public int GetCurConns() {
        return m_p2pconnmap.size();
    }

    public int GetDownRate(long curr) {
        return m_stTraffic.GetDownloadRate(5, curr);
    }

    public int GetAvgDownRate() {
        return m_stTraffic.GetDownloadRate();
    }

    public int GetCurP2pUpNums() {
        return 0;
    }

    byte[] GetPeersInfo() {
        return null;
    }

    public boolean IsPeersLack() {
        return false;
    }

    /**
     * Only the first non-zero length is accepted. The piece count is a ceiling division: if
     * CalcPieceSize gave 262144 for a 10000000-byte file, (10000000 + 262143) / 262144 = 39
     * pieces, the last one partial.
     */
    public void SetFileLen(long i64FileLen) {
        if (i64FileLen != 0 && m_i64FileLen == 0) {
            m_i64FileLen = i64FileLen;
            int nPieceSize = (int) Base.CalcPieceSize(m_i64FileLen);
            m_nPieceNum = (int) ((m_i64FileLen + nPieceSize - 1) / nPieceSize);
        }
    }

    public void SetReqTorrentNum(int nNum) {
        m_nReqTorrent = nNum;
    }


    // 获取SEED的节点
    public boolean OnNotifyP2PPeers(int len,
                                    byte[] buf,
                                    int nNum,
                                    int isreq,
                                    int isnew) {
        // The reply is a 44-byte header followed by 20-byte peer records. The peer count comes
        // from len, not from rsp.count, so len 104 yields (104 - 44) / 20 = 3 records.
        if (buf == null) {
            return false;
        } else if (len < 44) {
            if (Base.openlog) {
                QHLogger.info("TaskID:[" + m_ulTaskId + "]" + "    Tracker返回非法的PEERS信息");
            }
            return false;
        } else {


            // 响应头长度
            int offset = 44;

            int nIndex = 0;


            // Header layout: length short at 0, command short at 2, sequence int at 4, 20-byte
            // hash at 8, then single bytes at 28 to 31, then three ints at 32, 36 and 40.
            TrackerDownLoadRspV2 rsp = new TrackerDownLoadRspV2();
            rsp.head = new msghead();
            rsp.head.len = Base.byteToShort(buf, 0);
            rsp.head.command = Base.byteToShort(buf, 2);
            rsp.head.sequence = Base.byteToInt(buf, 4);

            System.arraycopy(buf, 8, rsp.hash, 0, 20);


    /* Response Packet */
            rsp.result = (byte) buf[28]; // 返回结果,0x0返回peer信息
            rsp.supernode = (byte) buf[29]; // 0x0为非超级节点, 0x1为超级节点
            rsp.count = (byte) buf[30]; // 资源的数量
            rsp.reserved = (byte) buf[31];  // 预留标志位

            rsp.server_peer = Base.byteToInt(buf, 32); // 该资源在tracker的peer数量
            rsp.server_seed = Base.byteToInt(buf, 36); // 该资源在tracker的seed数量
            rsp.reserved2 = Base.byteToInt(buf, 40);    // 预留

            if (rsp.reserved == (byte) 0xff) {

            } else {

            }

            if (Base.openlog) {
                QHLogger.info("TaskID:[" + m_ulTaskId + "]" + "    返回PEER hash:" + Base.Hash2Char(rsp.hash) + " count:" + rsp.count
                        + " server_peer:" + rsp.server_peer + " server_seed:" + rsp.server_seed);
            }

            if (rsp.result != 0) {
                if (Base.openlog) {
                    QHLogger.info("TaskID:[" + m_ulTaskId + "]" + "    Tracker没有返回PEERS信息 result:" + rsp.result);
                }
                return false;
            }

            // 每个PEER占20字节
            int nNewNum = (len - 44) / 20;

            if (nNewNum == 0) {
                if (Base.openlog) {
                    QHLogger.info("TaskID:[" + m_ulTaskId + "]" + "   没有返回PEERS");
                }
                return false;
            }

            // This reduces to min(nNewNum, max(m_nMaxPeers, 5)). With m_nMaxPeers 2 and 4 records,
            // __getMaxSeedNum gives 5, then it is capped to 4. The cap applies per reply, not to
            // the total number of connections.
            int nSeedNum = m_nMaxPeers > nNewNum ? nNewNum : __getMaxSeedNum();
            nSeedNum = nSeedNum > nNewNum ? nNewNum : nSeedNum;
            Peers npeer;
            // Skipped records still advance nIndex, and their bytes were already consumed, so they
            // count against nSeedNum.
            for (nIndex = 0; nIndex < nSeedNum; ++nIndex) {
                npeer = new Peers();

                // Each record is 12 random bytes, a 4-byte IP, a 2-byte port, a NAT-type byte and
                // a version byte.
                System.arraycopy(buf, offset, npeer.random, 0, 12);
                offset += 12;

                npeer.ip = Base.byteToInt(buf, offset);
                offset += 4;

                npeer.port = Base.byteToShort(buf, offset);
                offset += 2;

                npeer.Nat_type = (byte) buf[offset];
                offset += 1;

                npeer.version = (byte) buf[offset];
                offset += 1;

                // Drops this host's own entry, matching the host IP with either the UDP or the TCP
                // listen port.
                if ((npeer.ip == Base.bytesToInt(Base.HostByteIP) && npeer.port == Base.UdplistenPort)
                        || (npeer.ip == Base.bytesToInt(Base.HostByteIP) && npeer.port == Base.TcplistenPort)) {
                    continue;
                }

                // 排除已经存在的PEER
                if (__findpeer(npeer.ip, npeer.port) != null) {
                    continue;
                }

                // The peer is added before the connection attempt and stays in m_peervct even if
                // setup fails, so later replies will not retry it. __addcid looks the peer up
                // again to get the stored PeerInfo.
                __addpeer(npeer, false);
                int cid = cidMgr.AllocCID(1);
                if (!__addcid(cid, (__findpeer(npeer.ip, npeer.port)))) {
                    __rmvcid(cid, CIDCLOSE_REASON.CIDCLOSE_REASON_P2PCONN.ordinal(), 0);
                }
                ++m_nPeers;
            }


            return true;
        }

    }

    /**
     * Registers a peer reported through a client. It first drops one existing connection whose
     * peer has the same WAN IP and 20-byte peer id, then replaces any peer stored under the same
     * IP and port. cid[0] receives the new CID only when __addtrackercid accepts it.
     */
    public boolean OnNotifyP2PTrackerPeer(CP2PClient p2pclient, int[] cid) {
        if (p2pclient == null) {
            return false;
        }


        PeerInfo peer = __findpeer(p2pclient.GetWanIP(), p2pclient.GetWanPort());
        Peers npeer;

        // 遇到相同的PEER,应该紧接着的是相同的连接,需要替换
        Iterator<Entry<Integer, P2pConnInfo>> it = m_p2pconnmap.entrySet().iterator();


        while (it.hasNext()) {
            Entry<Integer, P2pConnInfo> element = it.next();
            P2pConnInfo pConnInfo = (P2pConnInfo) element.getValue();

            if (pConnInfo == null) {
                continue;
            } else {
                if (pConnInfo.m_ppeer.m_ip != p2pclient.GetWanIP()) {
                    continue;
                }

                byte[] peerid = new byte[20];
                p2pclient.GetPeerID(peerid);
                if (Arrays.equals(peerid, pConnInfo.m_ppeer.m_id)) {
                    __rmvcid(pConnInfo.m_ppeer.m_cid, CIDCLOSE_REASON.CIDCLOSE_REASON_P2PCONN.ordinal(), 0);
                    // The break stops iteration right after __rmvcid removes from the map being
                    // iterated.
                    break;
                }
            }

        }

        npeer = new Peers();
        npeer.ip = p2pclient.GetWanIP();
        npeer.port = (short) p2pclient.GetWanPort();
        npeer.Nat_type = (byte) p2pclient.GetNATType();
        npeer.version = (byte) p2pclient.GetVersion();
        byte[] peerid = new byte[20];
        p2pclient.GetPeerID(peerid);
        // Bytes 8 to 19 of the peer id become the random part, mirroring how __addpeer rebuilds
        // m_id from byte 8 onward.
        System.arraycopy(peerid, 8, npeer.random, 0, 12);

        peer = __findpeer(p2pclient.GetWanIP(), p2pclient.GetWanPort());
        if (peer != null) {
            // __freecid drops the old PeerInfo from m_peervct and __rmvcid drops its connection,
            // so the re-added peer gets fresh state.
            int og_cid = peer.m_cid;
            __freecid(og_cid);

            __rmvcid(og_cid, 0, 0);
        }

        __addpeer(npeer, true);

        int new_cid = cidMgr.AllocCID(1);
        if (!__addtrackercid(new_cid, (__findpeer(npeer.ip, npeer.port)), p2pclient)) {
            __rmvcid(new_cid, CIDCLOSE_REASON.CIDCLOSE_REASON_P2PCONN.ordinal(), 0);
            return false;
        }
        cid[0] = new_cid;
        return true;
    }

    /**
     * The state must become AVAIL before SendRequestMetaFile, which refuses any other state.
     * m_connms records the time from connection start to connect.
     */
    public boolean OnNotifyP2PConnect(int cid) {
        P2pConnInfo p2pConn = __getcid(cid);
        if (p2pConn == null) {
            return false;
        }

        p2pConn.m_ppeer.m_state = PEER_STATE_TYPE_AVAIL;
        p2pConn.m_connms = System.currentTimeMillis() - p2pConn.m_startms;

        if (m_nReqTorrent > 0) {
            --m_nReqTorrent;
            SendRequestMetaFile(cid);
        }
        return true;
    }

    /**
     * Stores the peer's bitfield, records how long after start it arrived, and returns the result
     * of sending Interested.
     */
    public boolean OnNotifyP2PBitfield(int cid, int bytes, byte[] bitfield) {
        P2pConnInfo p2pConn = __getcid(cid);
        if (p2pConn == null) {
            return false;
        }

        p2pConn.m_ppeer.m_bfHave.BuildFrom(bitfield, bytes);
        p2pConn.m_bitms =
                (int) (System.currentTimeMillis() - p2pConn.m_startms);
        return p2pConn.m_pclient.SendInterested();
    }

    // 获取一段数据
    public boolean OnNotifyP2PData(int cid, int nLen) {
        P2pConnInfo p2pConn = __getcid(cid);
        if (p2pConn == null) {
            return false;
        }
        long curr = System.currentTimeMillis();
        m_stTraffic.UpdateDownloadTraffic(nLen, curr);
        p2pConn.m_traffic.UpdateDownloadTraffic(nLen, curr);

        p2pConn.m_ppeer.m_dnvolume += nLen;
        p2pConn.m_ppeer.m_last_recv_piece_tick = curr;
        ++p2pConn.m_ppeer.m_down_piece_count;

        return true;
    }

    /**
     * Records upload statistics. The send tick set here also counts as activity for
     * DelTimeoutPeers.
     */
    public boolean OnNotifyP2PDataReq(int cid, int nIndex, int nOff, int nLen) {
        P2pConnInfo p2pConn = __getcid(cid);
        if (p2pConn == null) {
            return false;
        }
        ++p2pConn.m_ppeer.m_up_piece_count;
        p2pConn.m_ppeer.m_last_request_piece = nIndex;
        p2pConn.m_ppeer.m_last_send_piece_tick = System.currentTimeMillis();

        return false;
    }

    public boolean OnNotifyP2PCancel(int cid, int nIndex, int nOff, int nLen) {
        P2pConnInfo p2pConn = __getcid(cid);
        return (p2pConn == null) ? false : (p2pConn.m_pclient.SendPieceCancel(nIndex, nOff, nLen));
    }

    // 收到interested后发送unchoke
    public boolean OnNotifyP2PInterested(int cid) {
        P2pConnInfo p2pConn = __getcid(cid);
        return (p2pConn == null) ? false : (p2pConn.m_pclient.SendUnchoke());
    }

    /**
     * The PeerInfo stays in m_peervct marked ERROR after its connection is removed.
     */
    public boolean OnNotifyP2PError(int cid, int err) {
        P2pConnInfo p2pConn = __getcid(cid);
        if (p2pConn == null) {
            return false;
        }
        p2pConn.m_ppeer.m_state = PEER_STATE_TYPE_ERROR;
        __rmvcid(cid, CIDCLOSE_REASON.CIDCLOSE_REASON_P2PCONN.ordinal(), err);
        return true;
    }

    /**
     * Same as the error path but closes with the release reason and no error code.
     */
    public boolean OnNotifyP2PRelease(int cid) {
        P2pConnInfo p2pConn = __getcid(cid);
        if (p2pConn == null) {
            return false;
        }
        p2pConn.m_ppeer.m_state = PEER_STATE_TYPE_ERROR;
        __rmvcid(cid, CIDCLOSE_REASON.CIDCLOSE_REASON_RELEASE.ordinal(), 0);
        return true;
    }

    public boolean OnNotifyP2PHave(int cid, int nIndex) {
        P2pConnInfo p2pConn = __getcid(cid);
        if (p2pConn == null) {
            return false;
        } else {
            p2pConn.m_ppeer.m_bfHave.Set(nIndex, true);
            return true;
        }
    }

    /**
     * Converts the end offset to a length: nOff 16384 and nEnd 32768 request 16384 bytes.
     */
    public boolean SendRequest(int cid, int nPieceIndex, int nOff, int nEnd) {
        P2pConnInfo p2pConn = __getcid(cid);
        if ((p2pConn == null) || (p2pConn.m_ppeer.m_state != PEER_STATE_TYPE_AVAIL)) {
            return false;
        } else {
            return p2pConn.m_pclient.SendPieceRequest(nPieceIndex, nOff,
                    nEnd - nOff);
        }
    }

    public boolean SendMetaFile(int cid, byte[] buf, int nLen) {
        P2pConnInfo p2pConn = __getcid(cid);
        if ((p2pConn == null) || (p2pConn.m_ppeer.m_state != PEER_STATE_TYPE_AVAIL)) {
            return false;
        } else {
            return p2pConn.m_pclient.SendMetaFile(nLen, buf);
        }
    }

    public boolean SendRequestMetaFile(int cid) {
        P2pConnInfo p2pConn = __getcid(cid);
        if ((p2pConn == null) || (p2pConn.m_ppeer.m_state != PEER_STATE_TYPE_AVAIL)) {
            return false;
        } else {
            return p2pConn.m_pclient.SendMetaFileRequest(m_bHash);
        }
    }

    public boolean SendBitField(int cid, byte[] bitfield, int len) {
        P2pConnInfo p2pConn = __getcid(cid);
        if ((p2pConn == null) || (p2pConn.m_ppeer.m_state != PEER_STATE_TYPE_AVAIL)) {
            return false;
        } else {
            return p2pConn.m_pclient.SendBitfield(bitfield, len);
        }
    }

    /**
     * Upload counters are increased before SendPieceData runs, so they count the bytes even when
     * the send returns false.
     */
    public boolean SendRequestData(int cid, int nIndex, int nOff, int nLen,
                                   byte[] buf) {
        long curr; // millisecond
        P2pConnInfo p2pConn = __getcid(cid);
        if ((p2pConn == null) || (p2pConn.m_ppeer.m_state != PEER_STATE_TYPE_AVAIL)) {
            return false;
        } else {
            curr = System.currentTimeMillis();
            m_stTraffic.UpdateUploadTraffic(nLen, curr);
            p2pConn.m_traffic.UpdateUploadTraffic(nLen, curr);
            p2pConn.m_ppeer.m_upvolume += nLen;
            return p2pConn.m_pclient.SendPieceData(nIndex, nOff, nLen, buf);
        }
    }

    /**
     * Announces a piece only to available peers whose bitfield is non-empty and lacks it. Peers
     * with no bits set, for example before any bitfield arrives, are skipped.
     */
    public void SendAnnouceHave(int nIndex) {
        Iterator<Entry<Integer, P2pConnInfo>> mapit = m_p2pconnmap.entrySet().iterator();
        while (mapit.hasNext()) {
            Entry<Integer, P2pConnInfo> element = mapit.next();

            P2pConnInfo pP2pInfo = (P2pConnInfo) element.getValue();

            if (pP2pInfo == null) {
                continue;
            }

            if (pP2pInfo.m_ppeer.m_state == PEER_STATE_TYPE_AVAIL
                    && pP2pInfo.m_ppeer.m_bfHave.BitCount() != 0
                    && !pP2pInfo.m_ppeer.m_bfHave.IsSet(nIndex)) {
                pP2pInfo.m_pclient.SendPieceHave(nIndex);
            }
        }
    }

    // 去获取种子
    public boolean SendRequestPeers() {

        if (m_bInit == false) {
            return false;
        }
        if (Base.openlog) {
            QHLogger.info("TaskID:[" + m_ulTaskId + "] SendRequestPeers");
        }
        ++m_nSendGetPeerCount;
        m_ulStartTick = System.currentTimeMillis();
        // 调用Tracker接口获取PEER
        return tracker.QueryResource(m_ulTaskId, m_bHash);
    }

    public boolean SendRequestShare() {
        return false;
    }

    public boolean SendRequestUnShare() {
        return false;
    }

    public int getPeers() {
        return m_nPeers;
    }

    /**
     * Sets defaults: a 30-second tracker timeout and the default peer cap. Leaves m_bInit false
     * until InitP2pMgr or AsyncStartP2pMgr sets it.
     */
    private void __init() {
        m_i64FileLen = 0;
        m_nPieceNum = 0;

        m_ulTaskId = 0;
        m_ulStartTick = System.currentTimeMillis();
        m_nMaxPeers = P2PMGR_MAX_PEERS_NUM;
        m_nPeers = 0;
        m_nTimeOutMs = 30 * 1000;
        m_nErrcode = 0;
        m_nReqTorrent = 0;
        m_nSendGetPeerCount = 0;
        m_bInit = false;
    }

    /**
     * Frees each CID and releases each client while iterating, then clears the map in one step
     * instead of removing during iteration. The hash, task id and file length are kept.
     */
    private void __clearup() {
        CP2PClient pnclient;
        m_bInit = false;

        m_peervct.clear();

        Iterator<Entry<Integer, P2pConnInfo>> mapit = m_p2pconnmap.entrySet()
                .iterator();


        int cid = 0;

        while (mapit.hasNext()) {
            Entry<Integer, P2pConnInfo> element = mapit.next();

            cid = element.getKey();

            P2pConnInfo pnconninfo = (P2pConnInfo) element.getValue();
            if (pnconninfo != null) {
                cidMgr.FreeCID(cid);
                pnclient = pnconninfo.m_pclient;
                pnclient.Release();

                pnconninfo.m_pclient = null;

            }
        }
        m_p2pconnmap.clear();

    }

    /**
     * Linear search that returns the first peer matching both IP and port, or null.
     */
    private PeerInfo __findpeer(int nPeerIP, int nPeerPort) {
        int vctsize = m_peervct.size();

        for (int i = 0; i < vctsize; i++) {
            if ((m_peervct.get(i).m_ip == nPeerIP)
                    && (m_peervct.get(i).m_port == nPeerPort)) {
                return m_peervct.get(i);
            }
        }

        return null;
    }

    /**
     * Performs no duplicate check; callers run __findpeer first. m_id is a fixed eight-byte prefix
     * followed by the 12 random bytes. Always returns true.
     */
    private boolean __addpeer(Peers stnpeer, boolean bIncoming) {
        PeerInfo pnnewpeer = new PeerInfo();

        pnnewpeer.m_state = PEER_STATE_TYPE_IDLE;
        pnnewpeer.m_ip = stnpeer.ip;
        pnnewpeer.m_port = stnpeer.port;
        pnnewpeer.m_nat = stnpeer.Nat_type;
        pnnewpeer.m_version = stnpeer.version;
        pnnewpeer.m_dnvolume = 0;
        pnnewpeer.m_upvolume = 0;
        pnnewpeer.m_incoming = bIncoming;

        pnnewpeer.m_id[0] = '3';
        pnnewpeer.m_id[1] = '6';
        pnnewpeer.m_id[2] = '0';
        pnnewpeer.m_id[3] = 'P';
        pnnewpeer.m_id[4] = '0';
        pnnewpeer.m_id[5] = '0';
        pnnewpeer.m_id[6] = '0';
        pnnewpeer.m_id[7] = '0';

        System.arraycopy(stnpeer.random, 0, pnnewpeer.m_id, 8, 12);

        m_peervct.add(pnnewpeer);

        return true;
    }

    private boolean __addcid(int cid, PeerInfo ppeer) {
        P2pConnInfo pnconninfo;
        if (ppeer == null) {
            return false;
        }

        // The map entry is inserted before any setup step, so a failing Init, InitTask or
        // TryConnect leaves an entry that the caller's __rmvcid can free.
        pnconninfo = new P2pConnInfo();

        m_p2pconnmap.put(cid, pnconninfo);

        // Storing the CID on the peer lets __freecid find the peer by CID later.
        ppeer.m_cid = cid;
        pnconninfo.m_startms = System.currentTimeMillis();
        pnconninfo.m_connms = -1;
        pnconninfo.m_bitms = -1;
        pnconninfo.m_ppeer = ppeer;
        pnconninfo.m_ppeer.m_last_recv_piece_tick = 0;
        pnconninfo.m_ppeer.m_last_send_piece_tick = 0;
        pnconninfo.m_pclient = new CP2PClient();
        pnconninfo.m_traffic = new Traffic();
        if (pnconninfo.m_pclient == null) {
            return false;
        }

        pnconninfo.m_pclient.m_bReversePeer = ppeer.m_incoming;
        String strip = Base.intToIp(ppeer.m_ip);
        // m_port is a short, so a port such as 50000 is held as -15536; Tounsigned is applied
        // before the address is built.
        InetSocketAddress to = new InetSocketAddress(
                Base.IPStringtoInetAddress(strip), Base
                .Tounsigned(ppeer.m_port));
        if (pnconninfo.m_pclient.Init(to, ppeer.m_nat, ppeer.m_version,
                ppeer.m_id) == false) {

            return false;
        }

        if (pnconninfo.m_pclient.InitTask(this.m_ulTaskId, cid, this.m_bHash,this.m_i64FileLen) == false)
        {
            return false;
        }

        if (pnconninfo.m_pclient.TryConnect() == false) {
            return false;
        }
        return true;
    }

    /**
     * Removes only the first peer holding this CID from m_peervct. It touches neither the
     * connection map nor the CID manager, so callers pair it with __rmvcid.
     */
    private boolean __freecid(int cid) {

        for (int i = 0; i < m_peervct.size(); ++i) {
            if (m_peervct.get(i).m_cid == cid) {
                m_peervct.remove(i);
                break;
            }
        }


        return true;
    }

    private boolean __addtrackercid(int cid, PeerInfo ppeer,
                                    CP2PClient pnclient) { // 获取TRACKERPEERCID
        return false;
    }

    /**
     * Does nothing for a CID not in the map. Otherwise it returns the CID to the manager, releases
     * the client and removes the entry.
     */
    private void __rmvcid(int cid, int nReason, int nErr) {
        P2pConnInfo pnconninfo = m_p2pconnmap.get(cid);
        CP2PClient pnclient;

        if (pnconninfo != null) {


            // 释放掉CID
            cidMgr.FreeCID(cid);

            pnclient = pnconninfo.m_pclient;
            pnclient.Release();

            pnconninfo.m_pclient = null;
            m_p2pconnmap.remove(cid);

        }
    }

    private P2pConnInfo __getcid(int cid) {
        return m_p2pconnmap.get(cid);
    }

    /**
     * Enforces a floor of 5, so m_nMaxPeers values below 5 still allow 5 per tracker reply and a
     * re-query threshold of 1.
     */
    private int __getMaxSeedNum() {
        return (m_nMaxPeers >= 5) ? m_nMaxPeers : 5;
    }

}
