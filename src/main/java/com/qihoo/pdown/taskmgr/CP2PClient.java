/*
 * Represents one remote peer connection for a download task. It owns the peer's socket, frames
 * outgoing protocol messages, parses incoming ones, and forwards each event to the task manager
 * tagged with the task ID and connection ID. A connection starts with Init and InitTask. It then
 * goes through either TryConnect (outgoing, creating a uTP client socket) or AcceptSocket plus
 * CheckConnect (incoming). OnConnected sends the handshake, and OnHandshake completes the
 * exchange, moving m_status from ePeerInit through ePeerNegotiating to ePeerRunning. After that,
 * ProcessPacket decodes length-prefixed messages and dispatches them to the On* handlers, which
 * call the matching TaskMgr.NotifyP2P* method, while four tick counters time the connection
 * milestones for QueryTime.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.CTickCounter;
import com.qihoo.pdown.uitls.QHLogger;

import java.net.InetSocketAddress;

public class CP2PClient {
    /**
     * Fetched once from Engine in the constructor; every On* handler that reports an event goes
     * through it.
     */
    private TaskMgr m_taskMgr;
    /**
     * Message type ids. Values up to 10 are written into byte 4 of a framed message and matched in
     * ProcessPacket. SHAKEHAND is only recorded as the last sent or received command, because the
     * handshake has its own fixed layout.
     */
    public final static int CHOKE = 0;
    public final static int UNCHOKE = 1;
    public final static int INTERESTED = 2;
    public final static int NOT_INTRESTED = 3;
    public final static int HAVE = 4;
    public final static int BITFIELD = 5;
    public final static int REQUEST = 6;
    public final static int PIECE = 7;    //partial data
    public final static int CANCEL = 8;
    public final static int METAFILEREQ = 9;
    public final static int METAFILERSP = 10;
    public final static int SHAKEHAND = 100;
    public final static int BTTRACKERREFERTO = 101;
    public final static int BTTRACKERRSP = 102;
    public final static int UDPTRACKERRSP = 103;
    public final static int CMDDECLARE = 0xA0;                      //功能声明
    public final static int FIXEDCMD = 0xA1;                        //定点下载开关，同时带有IP和端口
    public final static int NOTIFYPEERS = 0xA2;                     //打洞和连接消息

    public InetSocketAddress m_sockAddr;
    public CP2PSocketBase m_pSocket;
    public int m_nTaskID;
    public int m_nCID;
    /**
     * Fixed 20-byte buffer filled by Init or SetPeerID; bytes 4..7 are parsed as ASCII digits into
     * m_nVersion.
     */
    public byte[] m_PeerID = new byte[20];
    public byte[] m_bHash;
    /**
     * Handshake progress: ePeerInit until the first handshake is sent, ePeerNegotiating while
     * waiting for the peer's answer, ePeerRunning afterwards, and ePeerStopped after
     * OnDisconnected.
     */
    ePeerStatus m_status;
    public int m_nNatType;
    public boolean m_bSuperNode;
    public int m_nWanIP;
    public int m_nWanPort;
    public int m_nVersion;                              //peer 的版本
    public boolean m_nConnected;

    /**
     * -1 means no command yet. ProcessPacket stores the raw type byte of each framed message it
     * parses, and OnHandshake stores SHAKEHAND.
     */
    public int m_nLastReceiveCommand;
    public int m_nLastSentCommand;

    /**
     * m_nDataSendBytes counts whole PIECE packets including the 13-byte header, while
     * m_nDataRecvBytes counts only piece payload bytes.
     */
    public long m_nDataSendBytes;
    public long m_nDataRecvBytes;
    public int m_nShutdownReason;
    public int m_nShutdownAPIReason;

    public boolean m_bReversePeer;

    public eP2pType m_nConnType;

    /**
     * Each counter is started in TryConnect (or OnHandshake for incoming peers) and stopped when
     * its milestone arrives; QueryTime only reports stopped ones.
     */
    public CTickCounter m_tickConnect;
    public CTickCounter m_tickHandshake;
    public CTickCounter m_tickBitfield;
    public CTickCounter m_tickData;

    public BitField m_peerBitField;

    public CP2PClient() {
        m_taskMgr = Engine.getTaskMgrInstance();
        m_pSocket = null;
        m_nTaskID = 0;
        m_nCID = 0;
        m_status = ePeerStatus.ePeerInit;
        m_nNatType = BigNatType.NatTypeOpen.ordinal();
        m_bSuperNode = false;

        m_nWanIP = 0;
        m_nWanPort = 0;
        m_nVersion = 0;
        m_nConnected = false;

        m_nLastReceiveCommand = -1;
        m_nLastSentCommand = -1;

        m_nDataSendBytes = 0;
        m_nDataRecvBytes = 0;
        m_nShutdownReason = 0;
        m_nShutdownAPIReason = 0;

        m_bReversePeer = false;
        m_nConnType = eP2pType.eP2pTypeTcp;

        m_tickConnect = new CTickCounter();
        m_tickHandshake = new CTickCounter();
        m_tickBitfield = new CTickCounter();
        m_tickData = new CTickCounter();

        m_peerBitField = new BitField();
    }

    /**
     * Records the peer address and derives the WAN IP and port from it. The version parsed from
     * peer_id bytes 4..7 is overwritten by nVersion on the next statement. A later SetPeerID call,
     * as made by OnHandshake, parses it again. peer_id, when given, needs at least 20 bytes.
     */
    public boolean Init(InetSocketAddress sockAddr, int nNatType, int nVersion, byte[] peer_id) {
        m_sockAddr = sockAddr;
        m_nNatType = nNatType;
        m_nWanPort = m_sockAddr.getPort();
        // getAddress() is null for an unresolved InetSocketAddress, so sockAddr must already be
        // resolved here.
        m_nWanIP = Base.ipToInt(m_sockAddr.getAddress().getHostAddress());
        if (peer_id != null) {
            System.arraycopy(peer_id, 0, m_PeerID, 0, 20);
            m_nVersion = Byte2Int(m_PeerID, 4, 7);
        }
        m_nVersion = nVersion;
        return true;
    }

    /**
     * infohash must hold at least 20 bytes, and only the first 20 are kept. This must run before
     * OnConnected, which sends this hash in the handshake.
     */
    public boolean InitTask(int nTaskID, int nPeerCid, byte[] infohash, long magic) {
        m_nTaskID = nTaskID;
        m_nCID = nPeerCid;
        m_bHash = new byte[20];
        System.arraycopy(infohash, 0, m_bHash, 0, 20);
        return true;
    }

    /**
     * Closes the socket and drops the reference; with no socket attached it returns false, so a
     * second call just reports false.
     */
    public boolean Release() {
        boolean bRet = true;
        if (m_pSocket != null) {
            m_pSocket.CloseSocket(true);
            m_pSocket = null;
        } else {
            bRet = false;
        }
        return bRet;
    }

    public boolean SetBitField(byte[] arrField, int nLen) {
        return false;
    }

    /**
     * Attaches a socket created elsewhere; if TryConnect is called later it reuses this socket
     * instead of creating one.
     */
    public boolean AcceptSocket(CP2PSocketBase pSocket) {
        m_pSocket = pSocket;
        return true;
    }

    /**
     * Only incoming sockets trigger OnConnected here, which sends the handshake at once; otherwise
     * nothing happens. Always returns true.
     */
    public boolean CheckConnect() {
        if (m_pSocket != null && m_pSocket.IsIncomingSocket())
        {
            OnConnected();
        }
        return true;
    }

    public boolean SetBitField(int nIndex) {
        return false;
    }

    /**
     * peer_id needs at least 20 bytes. Example: bytes 4..7 '0','0','5','4' give version 54, while
     * any non-digit in that range gives 0.
     */
    public boolean SetPeerID(byte[] peer_id) {
        System.arraycopy(peer_id, 0, m_PeerID, 0, 20);
        m_nVersion = Byte2Int(m_PeerID, 4, 7);
        return true;
    }

    /**
     * peer_id must have room for 20 bytes.
     */
    public boolean GetPeerID(byte[] peer_id) {
        boolean bRet = true;
        System.arraycopy(m_PeerID, 0, peer_id, 0, 20);
        return bRet;
    }

    /**
     * Copies all of m_bHash, so InitTask must have run first (m_bHash is null until then) and hash
     * needs room for its 20 bytes.
     */
    public boolean GetInfohash(byte[] hash) {
        boolean bRet = true;
        System.arraycopy(m_bHash, 0, hash, 0, m_bHash.length);
        return bRet;
    }

    public byte[] GetBitField() {
        byte[] pBitField = null;

        return pBitField;
    }

    public int GetBitFieldLen() {
        int nLen = 0;
        return nLen;
    }

    public int GetNATType() {
        return m_nNatType;
    }

    public int GetVersion() {
        return m_nVersion;
    }

    public boolean CheckIndex(int nIndex) {
        boolean bRet = false;
        return bRet;
    }

    public int GetWanIP() {
        return m_nWanIP;
    }

    public int GetWanPort() {
        return m_nWanPort;
    }

    public int GetTaskID() {
        return m_nTaskID;
    }

    public int GetCID() {
        return m_nCID;
    }

    //返回m_pSocket最后活动时间
    public long GetLastActiveTick() {
        return m_pSocket != null ? m_pSocket.GetLastActiveTick() : 0;
    }

    public ePeerStatus GetPeerStatus() {
        return ePeerStatus.ePeerInit;
    }

    public int GetLastReceiveCmd() {
        return this.m_nLastReceiveCommand;
    }

    public int GetLastSentCmd() {
        return this.m_nLastSentCommand;
    }

    /**
     * Socket-level counters, reported as zero once Release has dropped the socket.
     */
    public long GetSendBytes() {
        return m_pSocket != null ? m_pSocket.GetSendBytes() : 0;
    }

    public long GetRecvBytes() {
        return m_pSocket != null ? m_pSocket.GetRecvBytes() : 0;
    }

    public int GetProtocol() {
        return m_pSocket != null ? m_pSocket.GetPeerProtocol() : 0;
    }

    public long GetDataSendBytes() {
        return this.m_nDataSendBytes;
    }

    public long GetDataRecvBytes() {
        return this.m_nDataRecvBytes;
    }

    /**
     * Zero until a bitfield has been built into m_peerBitField; after that it is
     * BitField.DoneCount().
     */
    public int GetPeerBitFieldCount() {
        int Count = 0;
        int bitCount = m_peerBitField.BitCount();
        if (bitCount > 0) {
            Count = m_peerBitField.DoneCount();
        }
        return Count;
    }

    public boolean GetExtInfo(String[] pInfo) {
        return m_pSocket == null ? false : m_pSocket.GetExtInfo(pInfo);
    }

    public int GetShutdownReason() {
        return this.m_nShutdownReason;
    }

    public int GetShutDownAPIReason() {
        return this.m_nShutdownAPIReason;
    }

    public boolean IsConnected() {
        return this.m_nConnected;
    }

    /**
     * Indices at or beyond the peer bitfield's size report false without reaching IsSet.
     */
    public boolean IsIndexAvail(int nIndex) {
        return (m_peerBitField.BitCount() > nIndex) ?
                m_peerBitField.IsSet(nIndex) : false;
    }

    /**
     * Requires an attached socket; with none, this throws NullPointerException.
     */
    public boolean IsIncomingPeer() {
        return m_pSocket.IsIncomingSocket();
    }

    /**
     * Both branches create a CUTPClientSocket when no socket is attached, so the NAT type does not
     * change the transport here. An already attached socket is reused. The connected flag is reset
     * and all four timers start before the attempt, so QueryTime measures from this call.
     */
    public boolean TryConnect() {
        boolean bRet = false;

        if (m_nNatType == BigNatType.NatTypeOpen.ordinal() && m_pSocket == null) {
            m_pSocket = new CUTPClientSocket(this);
            m_nConnType = eP2pType.eP2pTypeUtp;
        } else {
            if (m_pSocket == null)
            {
                m_pSocket = new CUTPClientSocket(this);
                m_nConnType = eP2pType.eP2pTypeUtp;
            }
        }

        if (m_pSocket != null) {
            m_nConnected = false;
            m_tickConnect.Start();
            m_tickData.Start();
            m_tickHandshake.Start();
            m_tickBitfield.Start();
            // Returns what the socket's TryConnect reports; the handshake follows later in
            // OnConnected.
            bRet = m_pSocket.TryConnect(m_sockAddr, false);
        }
        return bRet;
    }

    /**
     * Builds a fixed 68-byte layout. Byte 0 is 19 and bytes 1..13 hold the 13-character protocol
     * string. Bytes 14..27 stay zero, bytes 28..47 take a 20-byte infohash, and bytes 48..67 hold
     * this client's id from Base.peerId.
     */
    public boolean SendHandshake(byte[] infohash) {
        boolean bRet = false;
        if (m_pSocket == null || infohash == null) {
            bRet = false;
        } else {
            byte[] pBuffer = new byte[handshake.len()];
            pBuffer[0] = 19;
            for (int i = 0; i < "360P protocol".length(); i++)
                pBuffer[i + 1] = (byte) "360P protocol".charAt(i);
            for (int i = 0; i < infohash.length; i++)
                pBuffer[i + 28] = infohash[i];
            for (int i = 0; i < 20; i++)
                pBuffer[i + 48] = Base.peerId[i];

            // Status advances only when the send succeeds. ePeerInit becomes ePeerNegotiating
            // (this side spoke first) and ePeerNegotiating becomes ePeerRunning; other states stay
            // as they are.
            m_nLastSentCommand = SHAKEHAND;
            if (m_pSocket.SendPacket(pBuffer, 68))
            {
                if (m_status == ePeerStatus.ePeerInit) {
                    m_status = ePeerStatus.ePeerNegotiating;
                } else {
                    if (m_status == ePeerStatus.ePeerNegotiating) {
                        m_status = ePeerStatus.ePeerRunning;
                    }
                }
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Framed messages are a 4-byte length written by Base.toByteArrayB, a 1-byte type, then the
     * payload, with the length counting type plus payload. Here the total is 25 bytes: length 21,
     * type 9, then the hash. The last sent command is recorded even if the hash is rejected for
     * not being 20 bytes.
     */
    public boolean SendMetaFileRequest(byte[] infohash)    //功能性消息
    {
        boolean bRet = false;
        if (m_pSocket != null) {
            m_nLastSentCommand = CP2PClient.METAFILEREQ;
            if (infohash != null && infohash.length == 20) {
                int nLen = 4 + 1 + 20;
                byte[] pBuffer = new byte[nLen];

                Base.toByteArrayB(pBuffer, 0, nLen - 4);
                pBuffer[4] = CP2PClient.METAFILEREQ;
                System.arraycopy(infohash, 0, pBuffer, 5, 20);

                if (m_pSocket.SendPacket(pBuffer, nLen) == true) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    /**
     * lpBitmap must hold at least nSize bytes. Example: nSize 3 gives an 8-byte packet with a
     * length field of 4.
     */
    public boolean SendBitfield(byte[] lpBitmap, int nSize) {
        boolean bRet = false;
        if (m_pSocket != null) {
            m_nLastSentCommand = BITFIELD;
            int nLen = 4 + 1 + nSize;

            byte[] pBuffer = new byte[nLen];
            Base.toByteArrayB(pBuffer, 0, nLen - 4);
            pBuffer[4] = BITFIELD;

            System.arraycopy(lpBitmap, 0, pBuffer, 5, nSize);
            if (m_pSocket.SendPacket(pBuffer, nLen) == true) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Sends 9 bytes: length 5, type 4, then the piece index as a 4-byte field at offset 5.
     */
    public boolean SendPieceHave(int nIndex) {
        boolean bRet = false;

        if (m_pSocket != null) {
            m_nLastSentCommand = HAVE;
            int nLen = 4 + 1 + 4;
            byte[] pBuffer = new byte
                    [nLen];
            Base.toByteArrayB(pBuffer, 0, nLen - 4);
            pBuffer[4] = HAVE;

            Base.toByteArrayB(pBuffer, 5, nIndex);
            if (m_pSocket.SendPacket(pBuffer, nLen) == true) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Sends 17 bytes: length 13, type 6, then index, begin and length as 4-byte fields at offsets
     * 5, 9 and 13.
     */
    public boolean SendPieceRequest(int nIndex, int nBegin, int nLen) {
        boolean bRet = false;

        if (m_pSocket != null) {
            m_nLastSentCommand = REQUEST;
            int nLenPck = 4 + 1 + 12;
            byte[] pBuffer = new byte
                    [nLenPck];
            Base.toByteArrayB(pBuffer, 0, nLenPck - 4);
            pBuffer[4] = REQUEST;

            Base.toByteArrayB(pBuffer, 5, nIndex);
            Base.toByteArrayB(pBuffer, 9, nBegin);
            Base.toByteArrayB(pBuffer, 13, nLen);
            if (m_pSocket.SendPacket(pBuffer, nLenPck) == true) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * The 13-byte header (length, type, index, begin) is followed by nLen data bytes, and the
     * length field is 9 + nLen. Example: 16384 data bytes give a length of 16393 and a 16397-byte
     * packet. pData must hold nLen bytes.
     */
    public boolean SendPieceData(int nIndex, int nBegin, int nLen, byte[] pData) {
        boolean bRet = false;

        if (m_pSocket != null) {
            m_nLastSentCommand = PIECE;
            int nLenPck = 4 + 1 + 8 + nLen;
            byte[] pBuffer = new byte
                    [nLenPck];
            Base.toByteArrayB(pBuffer, 0, 1 + 8 + nLen);
            pBuffer[4] = PIECE;

            Base.toByteArrayB(pBuffer, 5, nIndex);
            Base.toByteArrayB(pBuffer, 9, nBegin);
            System.arraycopy(pData, 0, pBuffer, 13, nLen);
            if (m_pSocket.SendPacket(pBuffer, nLenPck) == true) {
                bRet = true;
            }
            // Counted whether or not the send succeeded, and includes the 13-byte header.
            m_nDataSendBytes += nLenPck;
        }
        return bRet;
    }

    /**
     * Wire order is index, begin, length, even though the parameters list begin first; this
     * matches the order ProcessPacket reads for CANCEL.
     */
    public boolean SendPieceCancel(int nBegin, int nIndex, int nLen) {
        boolean bRet = false;

        if (m_pSocket != null) {
            m_nLastSentCommand = CANCEL;
            int nLenPck = 4 + 1 + 12;
            byte[] pBuffer = new byte
                    [nLenPck];
            Base.toByteArrayB(pBuffer, 0, nLenPck - 4);
            pBuffer[4] = CANCEL;

            Base.toByteArrayB(pBuffer, 5, nIndex);
            Base.toByteArrayB(pBuffer, 9, nBegin);
            Base.toByteArrayB(pBuffer, 13, nLen);
            if (m_pSocket.SendPacket(pBuffer, nLenPck) == true) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * The caller must attach a socket first, since m_pSocket is used directly here. pData must
     * hold at least nLen bytes.
     */
    public boolean SendMetaFile(int nLen, byte[] pData) {
        boolean bRet = true;

        m_nLastSentCommand = CP2PClient.METAFILERSP;
        int nLenPck = 4 + 1 + nLen;
        byte[] pBuffer = new byte
                [nLenPck];
        Base.toByteArrayB(pBuffer, 0, nLenPck - 4);
        pBuffer[4] = CP2PClient.METAFILERSP;

        System.arraycopy(pData, 0, pBuffer, 5, nLen);
        bRet = m_pSocket.SendPacket(pBuffer, nLenPck);
        return bRet;
    }

    /**
     * Bare 5-byte message of length 1 plus the type byte, the same shape SendChoke and SendUnchoke
     * use.
     */
    public boolean SendInterested() {
        boolean bRet = false;

        if (m_pSocket != null) {
            m_nLastSentCommand = INTERESTED;
            int nLen = 4 + 1;
            byte[] pBuffer = new byte
                    [nLen];
            Base.toByteArrayB(pBuffer, 0, nLen - 4);
            pBuffer[4] = INTERESTED;

            if (m_pSocket.SendPacket(pBuffer, nLen) == true) {
                bRet = true;
            }
        }
        return bRet;
    }

    public boolean SendChoke() {
        boolean bRet = false;

        if (m_pSocket != null) {
            m_nLastSentCommand = CHOKE;
            int nLen = 4 + 1;
            byte[] pBuffer = new byte
                    [nLen];
            Base.toByteArrayB(pBuffer, 0, nLen - 4);
            pBuffer[4] = CHOKE;

            if (m_pSocket.SendPacket(pBuffer, nLen) == true) {
                bRet = true;
            }
        }
        return bRet;
    }

    public boolean SendUnchoke() {
        boolean bRet = false;

        if (m_pSocket != null) {
            m_nLastSentCommand = UNCHOKE;
            int nLen = 4 + 1;
            byte[] pBuffer = new byte
                    [nLen];
            Base.toByteArrayB(pBuffer, 0, nLen - 4);
            pBuffer[4] = UNCHOKE;

            if (m_pSocket.SendPacket(pBuffer, nLen) == true) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Fills the request header in network byte order, where length 13 is the type byte plus three
     * 4-byte fields. Queuing is left to the socket, and the method returns false without one.
     */
    public boolean QueueRemoteRequest(request req) {
        boolean bRet = false;

        if (m_pSocket != null) {
            req.len = Base.htonl(13);
            req.id = REQUEST;
            bRet = m_pSocket.QueueRemoteRequest(req);
        }
        return bRet;
    }

    /**
     * Each out-array receives its value in element 0; -1 means that milestone's timer has not been
     * stopped since it was last started.
     */
    public boolean QueryTime(long[] pnConnect, long[] pnHandshake, long[] pnBitfield, long[] pnData) {
        pnConnect[0] = -1;
        pnHandshake[0] = -1;
        pnBitfield[0] = -1;
        pnData[0] = -1;

        if (m_tickConnect.IsStopped())
            pnConnect[0] = m_tickConnect.GetTick();
        if (m_tickHandshake.IsStopped())
            pnHandshake[0] = m_tickHandshake.GetTick();
        if (m_tickBitfield.IsStopped())
            pnBitfield[0] = m_tickBitfield.GetTick();
        if (m_tickData.IsStopped())
            pnData[0] = m_tickData.GetTick();
        return true;
    }

    //check packet
    public int ProcessPacket(byte[] pData, int nSize) {
        int nRetHandle = 0;
        // Read before the keep-alive check, so pData needs at least 4 bytes; for a keep-alive the
        // value is not used.
        int nLen = Base.byteToInt(pData, 0);

        if (nSize == 4)        //keep_alive handle
        {
            OnKeepalive();
            nRetHandle += 4;
        } else {
            // Example: nSize 9 with a length of 5 passes (5 <= 9 - 4), while a length of 6 returns
            // -1.
            if (nLen < 1 || nLen > nSize - 4 || nLen > pData.length - 4)
                return -1;
            byte cType = pData[4];
            m_nLastReceiveCommand = cType;
            if (cType == CHOKE)    //choke
            {
                if (nLen != 1)
                    return -1;
                OnChoke();
            } else if (cType == UNCHOKE)    //unchoke
            {
                if (nLen != 1)
                    return -1;
                OnUnchoke();
            } else if (cType == INTERESTED)    //interested
            {
                if (nLen != 1)
                    return -1;
                OnInterested();
            } else if (cType == HAVE)    //have
            {
                if (nLen != 5)
                    return -1;
                int nIndex = Base.byteToInt(pData, 5);
               OnPieceHave(nIndex);
            } else if (cType == BITFIELD)    //bitfield
            {
                int nBitfieldLen = nLen - 1;
                byte[] szBuff = new byte
                        [nBitfieldLen];
                System.arraycopy(pData, 5, szBuff, 0, nBitfieldLen);

                OnBitField(szBuff, nBitfieldLen);
            } else if (cType == REQUEST)    //request
            {
                // Incoming REQUEST and METAFILEREQ messages return -1 here, so OnPieceRequest and
                // OnMetaFileRequest are not reached from this method.
                return -1;
            } else if (cType == PIECE)    //piece
            {
                // The payload is index at offset 5, begin at offset 9 and data from offset 13; a
                // length of exactly 9 means an empty block.
                if (nLen < 9)
                    return -1;
                int nIndex = Base.byteToInt(pData, 5);
                int nStart = Base.byteToInt(pData, 9);

                int nDataLen = nLen - 4 - 4 - 1;
                byte[] szBuff = new byte
                        [nDataLen];
                System.arraycopy(pData, 13, szBuff, 0, nDataLen);

                OnPieceData(nIndex, nStart, nDataLen, szBuff);
            } else if (cType == CANCEL)    //cancel
            {
                // 13 is the type byte plus index, begin and length, so the message spans bytes
                // 0..16.
                if (nLen != 13)
                    return -1;
               int  nIndex = Base.byteToInt(pData, 5);
               int  nStart = Base.byteToInt(pData, 9);
               int  len=Base.byteToInt(pData, 13);
                OnPieceCancel(nIndex,nStart,len);

            } else if (cType == METAFILEREQ) {
                return -1;
            } else if (cType == METAFILERSP) {
                byte[] szBuff = new byte
                        [nLen - 1];
                System.arraycopy(pData, 5, szBuff, 0, nLen - 1);
                OnMetaFileResponse(szBuff, nLen - 1);
            }
            // Types not matched above are not dispatched but are still consumed, so the caller can
            // move on to the next message.
            nRetHandle += nLen + 4;
        }
        return nRetHandle;
    }

    /**
     * Runs once per connection. The m_nConnected flag makes repeat calls return false without
     * resending the handshake.
     */
    public boolean OnConnected() {
        boolean bRet = false;
        if (!m_nConnected) {
            m_nConnected = true;
            m_tickConnect.Stop();

            bRet = SendHandshake(m_bHash);
        }
        return bRet;
    }

    //提示连接成功
    public boolean OnHandshake(byte[] pData, int nLen) {
        boolean bRet = false;
        handshake pHandShake = new handshake();
        pHandShake.InitData(pData);
        m_nLastReceiveCommand = SHAKEHAND;

        if (m_status == ePeerStatus.ePeerNegotiating) {
            m_tickHandshake.Stop();
            SetPeerID(pHandShake.peer_id);

            if (m_nVersion < 0x36 || m_nVersion == 0x64 || m_nVersion == 0x01)
                ;    //检查版本号
            m_status = ePeerStatus.ePeerRunning;

            bRet = m_taskMgr.NotifyP2PConnect(m_nTaskID, m_nCID);
        } else {
            if (m_status == ePeerStatus.ePeerInit)
            {
                // For an incoming peer, connect and handshake are already done, so those two
                // timers are started and stopped back to back, while bitfield and data keep
                // running.
                m_tickConnect.Start();
                m_tickData.Start();
                m_tickHandshake.Start();
                m_tickBitfield.Start();

                m_tickConnect.Stop();
                m_tickHandshake.Stop();
                SetPeerID(pHandShake.peer_id);
                SendHandshake(pHandShake.info_hash);

                bRet = m_taskMgr.NotifyP2PConnect(m_nTaskID, m_nCID);
            }
        }
        return bRet;
    }

    /**
     * Stops the bitfield timer on any bitfield, rebuilds the stored peer bitfield from the raw
     * bytes, and forwards those bytes to TaskMgr.
     */
    public boolean OnBitField(byte[] pBitField, int nLen) {
        boolean bRet = false;
        m_tickBitfield.Stop();

        BitField arrBit = new BitField();
        arrBit.BuildFrom(pBitField, nLen);

        m_peerBitField.BuildFrom(pBitField, nLen);
        bRet = m_taskMgr.NotifyP2PBitfield(m_nTaskID, m_nCID, nLen, pBitField);
        return bRet;
    }

    public boolean OnMetaFileRequest(byte[] infohash) {
        boolean bRet = false;
        bRet = m_taskMgr.NotifyP2PMetaReq(m_nTaskID, m_nCID);
        return bRet;
    }

    public boolean OnMetaFileResponse(byte[] pMetaFile, int nLen) {
        boolean bRet = false;

        bRet = m_taskMgr.NotifyP2PMetaFile(m_nTaskID, m_nCID, nLen, pMetaFile);

        return bRet;
    }

    public boolean OnPieceHave(int nIndex) {
        boolean bRet = false;
        bRet = m_taskMgr.NotifyP2PHave(m_nTaskID, m_nCID, nIndex);
        return bRet;
    }

    public boolean OnPieceRequest(int nOffset, int nStart, int nLen) {
        boolean bRet = false;
        bRet = m_taskMgr.NotifyP2PDataReq(m_nTaskID, m_nCID, nOffset, nStart, nLen);
        return bRet;
    }

    /**
     * The data timer stops only on the first block, while the received count is still zero; nLen
     * here is payload bytes only.
     */
    public boolean OnPieceData(int nIndex, int nStart, int nLen, byte[] pData) {
        boolean bRet = true;
        if (m_nDataRecvBytes == 0) {
            m_tickData.Stop();
        }
        m_nDataRecvBytes += nLen;
        bRet = m_taskMgr.NotifyP2PData(m_nTaskID, m_nCID, nIndex, nStart, nLen, pData);
        return bRet;
    }


    public boolean OnPieceCancel(int nIndex, int nStart, int nLen) {
        boolean bRet = false;
        bRet = m_taskMgr.NotifyP2PCancel(m_nTaskID, m_nCID, nIndex, nStart, nLen);
        return bRet;
    }

    public boolean OnInterested() {
        boolean bRet = false;
        bRet = m_taskMgr.NotifyP2PInterested(m_nTaskID, m_nCID);
        return bRet;
    }

    public boolean OnChoke() {
        boolean bRet = false;
        return bRet;
    }

    public boolean OnUnchoke() {
        boolean bRet = false;
        bRet = m_taskMgr.NotifyP2PUnchoke(m_nTaskID, m_nCID);
        return bRet;
    }

    public boolean OnKeepalive() {
        boolean bRet = false;
        return bRet;
    }

    /**
     * Stores both reasons for the getters, marks the peer stopped and reports err to TaskMgr; the
     * socket is not closed here.
     */
    public boolean OnDisconnected(int err, int api_last_error) {
        boolean bRet = false;
        m_nShutdownReason = err;
        m_nShutdownAPIReason = api_last_error;
        if (Base.openlog) {
            QHLogger.info("TaskID:[" + m_nTaskID + "]   Disconnect cid:" + m_nCID + " status:" + this.m_status + "  reason:" + this.m_nShutdownReason + " api_reason:" + api_last_error);
        }
        m_status = ePeerStatus.ePeerStopped;
        bRet = m_taskMgr.NotifyP2PError(m_nTaskID, m_nCID, err);
        return bRet;
    }

    public boolean OnTimer(int nTickCount) {
        boolean bRet = false;
        return bRet;
    }

    //将data[nStart..nEnd]中的ASCII数字解析为整数，遇到非数字返回0
    public int Byte2Int(byte[] data, int nStart, int nEnd) {
        int nRetNum = 0, nTotal = 0;
        for (int i = nStart; i <= nEnd; ++i) {
            nTotal *= 10;
            if (57 < data[i] || data[i] < 48)
                return nRetNum;
            nTotal += data[i] - 48;
        }

        nRetNum = nTotal;
        return nRetNum;
    }
}
