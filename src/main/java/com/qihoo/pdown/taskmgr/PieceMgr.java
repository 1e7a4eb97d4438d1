/*
 * Tracks which parts of one download are free, taken or finished. It hands byte ranges to HTTP
 * connections (type 2) and single slices to P2P peers (type 1), then checks and accounts the data
 * each one writes back. m_vecSlice holds one state per slice: 0 means free, -1 means finished, and
 * a positive value is the id of the connection that owns the slice. m_bfCheck is a separate
 * per-slice bitfield; it is filled by RestoreBitfield and SetPiece and exported by GetFinBitfield.
 * Callers first fix the file size, either directly or through LoadTorrent, and register
 * connections with InitCID. They then loop AllocRange/WriteRange for HTTP and
 * AllocSlice/WriteSlice for P2P. The donation and duplicate counters updated on those write paths
 * feed GetDownLength and IsFileDownloaded.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PieceMgr {

    /**
     * Set only after LoadTorrent fully succeeds and nulled again on any failure, so GetPieceHash
     * returns null until a torrent is accepted.
     */
    CTorrent m_ptorrent;
    /**
     * Reset to false in __initialize. While it is false, end-game selection in __TryAllocateSlice
     * is limited to the prefix counted by m_nPriviligeSliceNum.
     */
    private boolean m_bPrivilige;                       // under lie
    /**
     * Counted in MiB: UpdateToSlice multiplies it by 1024*1024. __initialize sets it to 10.
     */
    private int m_nPriviligeSize;                       // under lie size

    private PieceInfo m_PieceInfo;
    /**
     * One bit per slice, expanded to GetSliceBfLen() once the size is known and indexed by slice
     * number in SetPiece and IsSetPiece.
     */
    private BitField m_bfCheck;
    /**
     * Zero means the size is still unknown. __SetFileSize accepts a size only while this is zero,
     * so the size can be set once per __initialize.
     */
    private long m_fileLen;
    private int m_nErrcode;
    private int m_nMaxConnects;

    // 标识用
    private int m_nTaskID;

    /**
     * Set by LoadTorrent when the torrent length differs from an already known size. Until the
     * next __initialize it makes SetFileSize, range allocation and writes, restores and bitfield
     * queries fail.
     */
    private boolean m_bFilePanic;

    /**
     * Highest slice index where the backward P2P search starts. It is pulled down by
     * __UpdateP2pWin, raised by ClrPieceAvail and capped to the prefix by UpdateToSlice.
     */
    private int m_nP2PWinEnd = 0;                           // P2P记录
    private int m_nP2PWinBegin = 0;                         // P2P记录
    private int m_nP2pWinRange = 2;                         // P2P记录

    /**
     * In free-slice mode, a range already owned by another connection is split only if its
     * GetRange() is larger than this value. SetHttpMinPiece keeps it at 2 or more.
     */
    private int m_nHttpMinPiece;

    /**
     * Pieces invalidated by ClrPieceAvail. The stored value is only a marker. A write into such a
     * piece must start on a slice boundary, and that write removes the piece from the map.
     */
    Map<Integer, Integer> m_mapInvaildPiece;            // 病遍piece

    // slice info
    Vector<Integer> m_vecSlice;
    /**
     * Bytes counted as done from a restored bitfield. They are kept apart from GetDownLength and
     * added to it in IsFileDownloaded and UpdateToSlice.
     */
    private long m_RestoreLen;
    /**
     * Total size of pieces invalidated by ClrPieceAvail, subtracted in GetDownLength so rejected
     * data stops counting as downloaded.
     */
    private long m_InvaildLen;


    // counters
    Vector<PeerDownLog> m_vecDownLog;               // P2P下载情况

    // cid management
    private int m_nCidHttpNum;
    private int m_nCidP2pNum;
    /**
     * Keyed by connection id. The HTTP and P2P counters above must move in step with puts and
     * removes on this map.
     */
    Map<Integer, CidPcb> m_mapCidPcb;               // 所有下载线程

    // P2P download donation, include all peerd (P2SNums)
    private long m_nP2PDonation;
    private long m_nP2PDupBytes;

    // P2S download donation, include all peerd (P2SNums)
    private long m_nP2SDupBytes;
    private long m_nP2SDonation;

    /**
     * The same donation and duplicate split, per P2P transport. __WriteSlice counts any type that
     * is neither TCP nor UDP under the Utp fields.
     */
    private long m_nP2PTcpDonation;
    private long m_nP2PUdpDonation;
    private long m_nP2PUtpDonation;
    private long m_nP2PTcpDupBytes;
    private long m_nP2PUdpDupBytes;
    private long m_nP2PUtpDupBytes;

    private long m_nWanDupBytes;
    private long m_nWanDonation;

    Vector<Integer> m_vecSliceFinishOwner;

    boolean m_bLoadTorrent;

    /**
     * m_nPriviligeUpdateBytes is the length of the file prefix allocation is confined to, and
     * m_nPriviligeSliceNum is that prefix rounded up to whole 16384-byte slices. Both are zero
     * until UpdateToSlice first runs past its early returns.
     */
    private int m_nPriviligeSliceNum;
    private long m_nPriviligeUpdateBytes;       // have this bytes from under lie ,so will change to slice mode

    /**
     * The containers are created once here, and __initialize only resets scalar fields. Slice
     * states, connections, logs and the bitfield therefore survive Init. The task id is used only
     * in log lines and by getTaskID.
     */
    public PieceMgr(int taskID) {
        m_PieceInfo = new PieceInfo();
        m_mapInvaildPiece = new HashMap<Integer, Integer>();
        m_bfCheck = new BitField();
        m_nMaxConnects = 1;
        m_vecSlice = new Vector<Integer>();
        m_vecDownLog = new Vector<PeerDownLog>();
        m_mapCidPcb = new HashMap<Integer, CidPcb>();
        m_vecSliceFinishOwner = new Vector<Integer>();
        m_nTaskID = taskID;

        __initialize();
    }

    /**
     * Resets counters, size and flags through __initialize but keeps the slice vector, connection
     * map, peer logs and bitfield. It always returns true.
     */
    public boolean Init() {
        __initialize();
        return true;
    }

    /**
     * A zero size is rejected before any reset, so the current state stays untouched. Otherwise
     * __initialize clears m_fileLen first, which lets __SetFileSize pass its already-set check.
     */
    public boolean Init(long filesize) {

        if (filesize == 0) {
            return false;
        }

        __initialize();

        return __SetFileSize(filesize);
    }

    /**
     * Drops the peer logs and all connections. The slice states and the finished bitfield are
     * kept.
     */
    public void UnInit() {
        m_bLoadTorrent = false;
        m_vecDownLog.clear();
        CancelAllCID();
    }


    public int getErrcode() {
        return m_nErrcode;
    }

    public int getTaskID() {
        return m_nTaskID;
    }

    public int getHttpNum() {
        return m_nCidHttpNum;
    }

    public int getP2PNum() {
        return m_nCidP2pNum;
    }

    /**
     * Refused after a size mismatch. A second call with a known size also fails, with code 312,
     * inside __SetFileSize.
     */
    public boolean SetFileSize(long filesize) {

        if (m_bFilePanic) {
            return false;
        }

        return __SetFileSize(filesize);
    }

    public void setMaxConnects(int num) {
        m_nMaxConnects = num;
    }

    public void SetHttpMinPiece(int num) {
        // Clamps to at least 2. For example, 1 becomes 2 and 5 stays 5.
        m_nHttpMinPiece = num <= 2 ? 2 : num;
    }

    public void SetP2pWinRange(int num) {
        // Zero becomes 1 so the window computed in __UpdateP2pWin still has a width. Other values,
        // negatives included, are stored as given.
        m_nP2pWinRange = num == 0 ? 1 : num;
    }

    /**
     * The order of steps is fixed: refuse a second torrent (306), parse it, compare its info hash
     * with the 20 bytes produced from the infohash string, and only then reconcile the file size.
     * Each failure stores its own code and leaves m_ptorrent null.
     */
    public boolean LoadTorrent(byte[] ptorrent, int len, String infohash) {
        boolean bret = false;

        // 种子已经被解析过
        if (m_bLoadTorrent) {
            m_nErrcode = 306;
            return bret;
        }

        // 创建种子解析对象
        m_ptorrent = new CTorrent();
        if (m_ptorrent == null) {
            m_nErrcode = 303;
            return bret;
        }

        // 解析种子调用的函数 包括磁力 其实也算种子的语法
        if (!m_ptorrent.LoadTorrent(ptorrent, len)) {
            m_nErrcode = 305;
            m_ptorrent = null;
            return bret;
        }

        byte[] pinfohash = new byte[20];
        Base.String2Hash(infohash, pinfohash);

        // 这里 判断infohash是否一致
        if (!m_ptorrent.CheckTorrent(pinfohash)) {
            m_nErrcode = 305;
            m_ptorrent = null;
            return bret;
        }

        // 下面 处理文件大小方面的信息
        if (m_fileLen != 0) {
            if (m_ptorrent.GetFileLength() != m_fileLen) {
                m_nErrcode = 301;
                m_bFilePanic = true;
                m_ptorrent = null;
                return bret;
            }
        } else {
            // 设置
            __SetFileSize(m_ptorrent.GetFileLength());
        }


        m_bLoadTorrent = true;
        return true;
    }

    /**
     * Fixes the file geometry: resets m_PieceInfo, sizes the bitfield and creates one free (0)
     * state per slice. It then points the P2P window at the last slice and retrofits HTTP
     * connections that were registered while the length was still 0.
     */
    private boolean __SetFileSize(long filesize) {
        boolean bret = false;
        int i;

        if (filesize == 0) {
            m_nErrcode = 310;
            return bret;
        }

        if (m_fileLen != 0) {
            m_nErrcode = 312;
            return bret;
        }

        // first file size
        m_fileLen = filesize;

        m_PieceInfo.Reset(filesize);
        m_bfCheck.Expand(m_PieceInfo.GetSliceBfLen());

        m_vecSlice.clear();
        for (i = 0; i < m_PieceInfo.GetSliceNum(); i++) {
            m_vecSlice.add(i, 0);
        }

        // initialize p2p encounter
        m_nP2PWinEnd = m_vecSlice.size() - 1;

        // HTTP connections registered before the size was known were given an open range
        // (AllocRange uses 0..-1). Here their end becomes the file size, and when ExistToPos
        // confirms that end, the slices from their current position onward are tagged as theirs.
        for (Map.Entry<Integer, CidPcb> entry : m_mapCidPcb.entrySet()) {
            CidPcb pcb = entry.getValue();
            int nCid = entry.getKey();
            pcb.setSize(filesize);
            if (pcb.getType() == 2) {   // http
                pcb.SetToPos(filesize);
                if (pcb.ExistToPos(filesize)) {
                    __set_slice_cid(nCid, pcb.getCurrentPos(), filesize);
                }
            }
        }

        bret = true;

        return bret;
    }

    /**
     * Registers an HTTP connection as type 2. A duplicate id fails with code 307 and leaves the
     * existing entry and the counters unchanged.
     */
    public boolean InitCID(int nCid, String szUrl, int nLen) {
        boolean bret = true;

        if (__GetCidPcb(nCid) != null) {
            m_nErrcode = 307;
            return !bret;
        }

        CidPcb pcb = new CidPcb(nCid, 2, szUrl, nLen, m_fileLen);
        m_mapCidPcb.put(nCid, pcb);
        m_nCidHttpNum++;

        return bret;
    }

    /**
     * Registers a P2P connection as type 1. The peer's bitfield is optional and can arrive later
     * through UpdateCID.
     */
    public boolean InitCID(int nCid, String szAddress, int nPort,
                           final byte[] pBitfield, int nBitfieldLen, eP2pType p2pType, int version) {
        boolean bret = true;

        if (__GetCidPcb(nCid) != null) {
            m_nErrcode = 307;
            return !bret;
        }

        CidPcb pcb = new CidPcb(nCid, 1, szAddress, nPort, m_fileLen);

        pcb.SetP2PType(p2pType);
        pcb.SetVersion(version);

        if (pBitfield != null) {
            pcb.SetBitfield(pBitfield, nBitfieldLen);
        }
        m_mapCidPcb.put(nCid, pcb);
        m_nCidP2pNum++;

        return bret;
    }

    // update bit filed
    public boolean UpdateCID(int nCID, byte[] pBitfiled, int nBitfieldLen) {
        if (m_fileLen != 0) {
            if (nBitfieldLen != m_PieceInfo.GetPieceBfLen()) {
                m_nErrcode = 311;
                return false;
            }
        }

        CidPcb pCidPcb = __GetCidPcb(nCID);
        if (pCidPcb == null) {
            m_nErrcode = 308;
            return false;
        }

        return pCidPcb.SetBitfield(pBitfiled, nBitfieldLen);
    }


    /**
     * Records a single index the peer reports having. An unknown id fails with 308.
     */
    public boolean UpdateCID(int nCID, int nHaveBegin) {
        CidPcb pCidPcb = __GetCidPcb(nCID);
        if (pCidPcb != null) {
            return pCidPcb.SetBitfield(nHaveBegin);
        } else {
            m_nErrcode = 308;
        }
        return false;
    }

    public boolean GetCIDInfo(int nCID, boolean[] isP2p, int[] pSpeed, char[] szIPPort, int len) {
        return false;
    }

    public CidPcb GetCidPcbInfo(int nCid) {
        return __GetCidPcb(nCid);
    }

    /**
     * Removes one connection and decrements the counter for its type. Slices it owned keep its id
     * in m_vecSlice until __BuildSliceRange or __BuildSliceRangeNGet notices that no connection
     * holds them and resets them to 0.
     */
    public boolean CancelCID(int nCID) {
        CidPcb pcb = m_mapCidPcb.get(nCID);
        if (pcb == null) {
            return false;
        }

        if (pcb.getType() == 2) {
            m_nCidHttpNum--;
        } else {
            m_nCidP2pNum--;
        }

        m_mapCidPcb.remove(nCID);
        return true;
    }

    /**
     * The finished length computed here is only logged. The last slice may be shorter, so it
     * counts at its real size. For example, with 16384-byte slices and fileLen 40000, three slices
     * all done give 2*16384 + (40000 - 2*16384) = 40000.
     */
    public boolean CancelAllCID() {
        long finlen = 0;

        if (m_bfCheck.IsSet(m_PieceInfo.GetSliceNum() - 1)) {
            finlen = (long) (m_bfCheck.DoneCount() - 1) * m_PieceInfo.GetSliceSize();
            finlen += m_fileLen - (long) (m_PieceInfo.GetSliceNum() - 1) * m_PieceInfo.GetSliceSize();
        } else {
            finlen = (long) m_bfCheck.DoneCount() * m_PieceInfo.GetSliceSize();
        }

        if (Base.openlog)
            QHLogger.info("CancelAllCID finish len = " + finlen);

        m_nCidHttpNum = 0;
        m_nCidP2pNum = 0;
        m_mapCidPcb.clear();
        return true;
    }

    /**
     * Refreshes the prefix limit first so the allocation reflects the latest progress. The chosen
     * range comes back through the one-element arrays.
     */
    public boolean AllocRange(int nCID, long[] pFrom, long[] pTo) {
        if (m_bFilePanic) {
            m_nErrcode = 301;
            return false;
        }

        UpdateToSlice();

        if (__AllocateRange(nCID, pFrom, pTo) != eAction.eActionStop)
            return true;
        else
            return false;
    }

    /**
     * A false result is not always an error: __WriteRange also stops with 316 once a range is
     * finished. In either case the connection's current range is dropped so that the next
     * AllocRange can give it a new one.
     */
    public boolean WriteRange(int nCID, long from, long to) {
        if (m_bFilePanic) {
            m_nErrcode = 301;
            return false;
        }

        if (__WriteRange(nCID, from, to) != eAction.eActionStop) {
            return true;
        } else {
            if (316 == m_nErrcode) {
            }

            CidPcb pcb = __GetCidPcb(nCID);
            if (pcb != null) {
                pcb.ClrRange(from, to);
            }

            return false;
        }
    }

    /**
     * Refreshes the prefix limit first. The piece, begin and end offsets inside the piece come
     * back through the one-element arrays.
     */
    public boolean AllocSlice(int nCID, int[] pPiece, int[] pFrom, int[] pTo) {
        UpdateToSlice();
        if (__AllocateSlice(nCID, pPiece, pFrom, pTo) != eAction.eActionStop)
            return true;
        else
            return false;
    }

    public boolean WriteSlice(int nCID, int piece, int begin, int end) {
        // __WriteSlice stops after the block is completed as well as on errors, so a finished
        // block also returns false here.
        boolean isp2p = __WriteSlice(nCID, piece, begin, end) == eAction.eActionStop ? false : true;

        if (!isp2p) {
            if (316 == m_nErrcode) {
            }

            CidPcb pcb = __GetCidPcb(nCID);

            // Absolute byte positions are rebuilt from the piece index and the in-piece offsets,
            // widened to long before multiplying to avoid int overflow.
            long from = (long) piece * m_PieceInfo.GetPieceLen() + begin;
            long to = (long) piece * m_PieceInfo.GetPieceLen() + end;
            if (pcb != null) {
                pcb.ClrRange(from, to);
            }
        }

        return isp2p;
    }

    /**
     * Grows the prefix that allocation is confined to. The unit u is m_nPriviligeSize MiB, and the
     * prefix is (done + 2u) rounded down to a multiple of u. For example, with u = 10 MiB and 25
     * MiB done, (25+20)/10 = 4, giving 40 MiB, which is 2560 slices, so the window end becomes
     * 2559. Nothing happens with a single connection or when the file is no longer than 2u.
     */
    public void UpdateToSlice() {
        if (m_nMaxConnects == 1)
            return;

        if (m_fileLen <= m_nPriviligeSize * 2L * 1024L * 1024L)
            return;

        long updateSize = ((GetDownLength() + GetRestoreLength() + m_nPriviligeSize * 2L * 1024L * 1024L) / (m_nPriviligeSize * 1024L * 1024L)) * (m_nPriviligeSize * 1024L * 1024L);

        if (m_nPriviligeUpdateBytes != updateSize) {
            // Once the prefix has reached the file length it is never changed again.
            if (m_nPriviligeUpdateBytes < m_fileLen) {

                m_nPriviligeUpdateBytes = updateSize;
                if (m_nPriviligeUpdateBytes > m_fileLen)
                    m_nPriviligeUpdateBytes = m_fileLen;

                // Integer ceiling: a partial last slice still counts as one slice.
                m_nPriviligeSliceNum = (int) ((m_nPriviligeUpdateBytes + 16384L - 1L) / 16384L);

                if (m_nPriviligeSliceNum > 1)
                    m_nP2PWinEnd = m_nPriviligeSliceNum - 1;
            }
        }

    }

    /**
     * Marks every slice of one piece as finished in both the bitfield and the slice states.
     * m_RestoreLen is not adjusted here.
     */
    public boolean RestoreBitfield(int piece) {

        int f = 0, t = 0;

        SetPiece(piece, true);
        f = m_PieceInfo.GetSliceBegin(piece);
        t = m_PieceInfo.GetSliceEnd(piece);

        for (; f < t; f++) {
            m_vecSlice.set(f, -1);
        }

        boolean bret = true;
        if (Base.openlog)
            QHLogger.info("old RestoreBitfield:" + m_nTaskID + "]   RestoreLen = " + m_RestoreLen
                    + " DnCount = " + m_bfCheck.DoneCount());

        return bret;
    }

    /**
     * Requires a known size and no mismatch. The null check and the length check both run, so when
     * both fail the last code written, 311, wins. Slices set in the bitfield become finished (-1);
     * all other slice states are left as they were.
     */
    public boolean RestoreBitfield(byte[] pBitfield, int nBitfieldLen, int nSliceNum) {


        if (m_bFilePanic) {
            m_nErrcode = 301;
            return false;
        }

        if (m_fileLen == 0) {
            m_nErrcode = 310;
            return false;
        }

        boolean bret = true;
        if (pBitfield == null) {
            bret = false;
            m_nErrcode = 302;
        }

        if (nBitfieldLen != m_PieceInfo.GetSliceBfLen()) {
            bret = false;
            m_nErrcode = 311;
        }

        if (bret) {
            m_bfCheck.BuildFrom(pBitfield, nBitfieldLen);

            // The last slice may be shorter than the others, so when it is set it counts at its
            // actual length rather than a full slice size.
            if (m_bfCheck.IsSet(m_PieceInfo.GetSliceNum() - 1)) {
                m_RestoreLen = (long) (m_bfCheck.DoneCount() - 1) * m_PieceInfo.GetSliceSize();
                m_RestoreLen += m_fileLen - (long) (m_PieceInfo.GetSliceNum() - 1) * m_PieceInfo.GetSliceSize();
            } else {
                m_RestoreLen = (long) m_bfCheck.DoneCount() * m_PieceInfo.GetSliceSize();
            }

            if (Base.openlog)
                QHLogger.info("RestoreBitfield:" + m_nTaskID + "]   RestoreLen = " + m_RestoreLen
                        + " DnCount = " + m_bfCheck.DoneCount());
            for (int i = 0; i < m_PieceInfo.GetSliceNum(); i++) {
                if (m_bfCheck.IsSet(i)) {
                    // finish slice
                    m_vecSlice.set(i, -1);
                }
            }
        }

        return bret;
    }

    byte[] GetPieceHash(int piece) {
        byte[] bret = null;
        if (m_ptorrent != null) {
            bret = m_ptorrent.GetHash(piece);
        }
        return bret;
    }


    public long GetFileSize() {
        return m_fileLen;
    }

    public int GetPieceSize() {
        return m_PieceInfo.GetPieceSize();
    }

    public int GetPieceNum() {
        return m_PieceInfo.GetPieceNum();
    }

    public long GetRestoreLength() {
        return m_RestoreLen;
    }

    public void SetRestoreLength(long restorelength) {
        m_RestoreLen = restorelength;
    }

    /**
     * Net bytes received from all sources, minus duplicates and minus invalidated pieces. Restored
     * bytes are not included here and are added separately by callers.
     */
    public long GetDownLength() {
        return m_nP2PDonation + m_nP2SDonation - m_nP2SDupBytes - m_nP2PDupBytes - m_InvaildLen;
    }

    public long GetP2SDownLength() {
        return (m_nP2SDonation - m_nP2SDupBytes);
    }

    public long GetWanDownLength() {
        return (m_nWanDonation - m_nWanDupBytes);
    }

    public long GetP2PDownLength() {
        return m_nP2PDonation - m_nP2PDupBytes;
    }

    public long GetDupLength() {
        return m_nP2SDupBytes + m_nP2PDupBytes;
    }

    public long GetP2SDupLength() {
        return m_nP2SDupBytes;
    }

    public long GetP2PDupLength() {
        return m_nP2PDupBytes;
    }

    public long GetP2PTcpDownLength() {
        return m_nP2PTcpDonation - m_nP2PTcpDupBytes;
    }

    public long GetP2PTcpDupLength() {
        return m_nP2PTcpDupBytes;
    }

    public long GetP2PUdpDownLength() {
        return m_nP2PUdpDonation - m_nP2PUdpDupBytes;
    }

    public long GetP2PUdpDupLength() {
        return m_nP2PUdpDupBytes;
    }

    public long GetP2PUtpDownLength() {
        return m_nP2PUtpDonation - m_nP2PUtpDupBytes;
    }

    public long GetP2PUtpDupLength() {
        return m_nP2PUtpDupBytes;
    }

    /**
     * Covers slices [GetSliceBegin, GetSliceEnd) of the piece. It keeps going after a failed Set
     * so every other slice is still updated, but then returns false.
     */
    public boolean SetPiece(int piece, boolean bSet) {
        int f = 0, t = 0;

        f = m_PieceInfo.GetSliceBegin(piece);
        t = m_PieceInfo.GetSliceEnd(piece);

        boolean bret = true;
        for (; f < t; f++) {
            if (!m_bfCheck.Set(f, bSet)) {
                bret = false;
            }
        }

        return bret;
    }

    /**
     * True only if every slice of the piece is set. An empty slice range yields true.
     */
    public boolean IsSetPiece(int piece) {
        int f = 0, t = 0;

        f = m_PieceInfo.GetSliceBegin(piece);
        t = m_PieceInfo.GetSliceEnd(piece);

        boolean bret = true;
        for (; f < t; f++) {
            if (!m_bfCheck.IsSet(f)) {
                bret = false;
                break;
            }
        }

        return bret;
    }

    /**
     * Returns null while the size is unknown or after a size mismatch, so callers never get a
     * bitfield with the wrong shape.
     */
    public byte[] GetFinBitfield() {
        byte[] pBitfield = null;

        if (m_bFilePanic || m_fileLen == 0) {
            return null;
        }

        pBitfield = m_bfCheck.BitString();
        return pBitfield;
    }

    public int GetBitLength() {
        return m_bfCheck.BitLength();
    }

    public boolean IsPieceAvail(int piece) {
        boolean bret = false;

        if (m_bFilePanic || m_fileLen == 0) {
            return bret;
        }

        bret = IsSetPiece(piece);
        return bret;
    }

    public boolean SetPieceAvail(int piece) {
        boolean bret = false;

        if (m_bFilePanic || m_fileLen == 0) {
            return bret;
        }

        bret = SetPiece(piece, true);
        return bret;
    }

    /**
     * Invalidates a piece at most once. While the piece is in the map, repeat calls return false,
     * so m_InvaildLen is not counted twice. It clears the piece's bits, frees its slices (0) and
     * marks them invalid in the log of every connected peer that downloaded them, so those slices
     * are not offered to the same peer again.
     */
    public boolean ClrPieceAvail(int piece) {
        boolean bret = false;
        if (m_bFilePanic) {
            return bret;
        }

        if (m_fileLen == 0) {
            return bret;
        }

        Integer it = m_mapInvaildPiece.get(piece);
        if (it != null) {
            return bret;
        }

        int piecesize = m_PieceInfo.GetPieceSize(piece);
        m_InvaildLen += piecesize;

        SetPiece(piece, false);

        // clear their slice info
        int f = 0, t = 0;
        f = m_PieceInfo.GetSliceBegin(piece);
        t = m_PieceInfo.GetSliceEnd(piece);
        for (int i = f; i < t; i++) {
            m_vecSlice.set(i, 0);
        }

        m_mapInvaildPiece.put(piece, 1);
        for (Map.Entry<Integer, CidPcb> entry : m_mapCidPcb.entrySet()) {
            CidPcb pcb = entry.getValue();
            // __QueryDownLog creates a log when none exists, so ppeer is never null here.
            PeerDownLog ppeer = __QueryDownLog(pcb.getIP(), pcb.getPort());

            for (int i = f; i < t; i++) {
                if (ppeer.IsSliceDownload(i)) {
                    ppeer.AddInvalidSlice(i);
                }
            }

        }

        // Raises the window end so the backward P2P search reaches the freed slices.
        if (m_nP2PWinEnd < t) {
            m_nP2PWinEnd = t - 1;
        }

        bret = true;
        return bret;
    }

    /**
     * Both conditions must hold: the net plus restored bytes must equal the file length exactly,
     * and every slice bit must be set.
     */
    public boolean IsFileDownloaded() {
        if (m_fileLen == 0) {
            return false;
        }

        if ((GetDownLength() + GetRestoreLength()) == m_fileLen) {
            if (m_bfCheck.DoneCount() >= m_PieceInfo.GetSliceNum()) {
                return true;
            }
        }

        return false;
    }

    /**
     * For each P2P connection that is not a seeder, it checks for timeouts, then releases at most
     * one outstanding request whose first slice is already finished (the loop breaks after the
     * first), and finally collects the id if the connection reports hungry. Seeders and HTTP
     * connections are never returned.
     */
    public Vector<Integer> FindHungryP2P() {

        Vector<Integer> pcbWanInfos = new Vector<Integer>();

        for (Map.Entry<Integer, CidPcb> entry : m_mapCidPcb.entrySet()) {
            CidPcb pcb = entry.getValue();
            if (pcb.getType() == 1) {
                // 首先 判断是否超时 如果超时删除掉除
                if (!pcb.IsSeeder()) {
                    pcb.CheckTimeOut();

                    // 释放已经完成的slice上的请求
                    Vector<CidDownloading> ds = pcb.GetDling();
                    for (int i = 0; i < ds.size(); i++) {
                        CidDownloading dl = ds.get(i);
                        int slice = m_PieceInfo.GetSlicePosition(dl.RequestFrom);
                        if (m_vecSlice.get(slice) == -1) {
                            pcb.ClrRange(dl.RequestFrom, dl.RequestTo);
                            break;
                        }
                    }

                    // 判断是否是hungry
                    if (pcb.IsHungry()) {
                        pcbWanInfos.add(entry.getKey());
                    }
                }
            }
        }


        return pcbWanInfos;
    }

    public void DebugDump() {
    }

    public void DumpSlice(String stype, Vector<Integer> pvecCid[]) {
    }

    /**
     * Resets only scalar state. Defaults: error code 300, HTTP minimum 2, window range 2, prefix
     * size 10 MiB. Containers and the torrent object are left alone, except that m_bLoadTorrent is
     * cleared.
     */
    private void __initialize() {
        m_nErrcode = 300;
        m_bFilePanic = false;
        m_fileLen = 0;
        m_RestoreLen = 0;
        m_InvaildLen = 0;

        m_nP2SDupBytes = 0;
        m_nP2PDupBytes = 0;
        m_nP2PDonation = 0;
        m_nP2SDonation = 0;

        m_nP2PTcpDonation = 0;
        m_nP2PTcpDupBytes = 0;

        m_nP2PUdpDonation = 0;
        m_nP2PUdpDupBytes = 0;
        m_nP2PUtpDonation = 0;
        m_nP2PUtpDupBytes = 0;

        m_nWanDonation = 0;
        m_nWanDupBytes = 0;

        m_nCidHttpNum = 0;
        m_nCidP2pNum = 0;

        m_nP2PWinEnd = 0;
        m_nP2PWinBegin = 0;
        m_nHttpMinPiece = 2;
        m_nP2pWinRange = 2;

        m_nPriviligeSize = 10;
        m_bPrivilige = false;
        m_nPriviligeSliceNum = 0;
        m_nPriviligeUpdateBytes = 0;

        m_bLoadTorrent = false;
    }

    /**
     * Counted in MiB. __initialize resets it to 10, so any custom value has to be set after Init.
     */
    public void setPriviligeSize(int size) {
        m_nPriviligeSize = size;
    }

    public int getPriviligeSize() {
        return m_nPriviligeSize;
    }

    /*
     * 检查一个piece是否是病遍并作相应标识
     */
    private boolean __CheckDamPiece(int piece, long pos) {
        boolean bret = false;

        Integer it = m_mapInvaildPiece.get(piece);
        if (it == null) {
            return true;
        }

        if (pos % 16384L != 0) {
            return bret;
        }

        m_mapInvaildPiece.remove(piece);
        bret = true;
        return bret;
    }

    /**
     * Scans down from min(window end, last slice) to the first slice that is not finished. If
     * there is none, the whole file is finished: the window becomes 0 and false stops P2P
     * allocation. Otherwise begin = end - P2P count * range; for example end 100, 3 peers and
     * range 2 give 94. With no peers begin equals end and is reset to 0.
     */
    private boolean __UpdateP2pWin() {
        boolean bRet = true;
        int i = Math.min(m_nP2PWinEnd, m_vecSlice.size() - 1);
        for (; i >= 0; i--) {
            if ((m_vecSlice.get(i)) != -1) {
                break;
            }
        }

        if (i < 0) {
            m_nP2PWinBegin = m_nP2PWinEnd = 0;
            bRet = false;
        } else {
            m_nP2PWinEnd = i;
            m_nP2PWinBegin = m_nP2PWinEnd - (m_nCidP2pNum * m_nP2pWinRange);
            if (m_nP2PWinBegin >= m_nP2PWinEnd) {
                m_nP2PWinBegin = 0;
            }
        }

        return bRet;
    }

    // build slice range info.
    private void __BuildSliceRange(int nCID, Vector<SliceRange> pvecSr, int nBegin, int nEnd) {
        CidPcb pcb = GetCidPcbInfo(nCID);
        if (pcb == null) {
            return;
        }

        PeerDownLog ppeer = __QueryDownLog(pcb.getIP(), pcb.getPort());
        if (ppeer == null) {
            return;
        }

        int i = nBegin;
        for (; i < nEnd; ++i) {
            if (m_vecSlice.get(i) == -1) {
                continue;
            }
            if (ppeer.IsInvalidSlice(i)) {
                // invaild piece are in the seeders
                continue;
            }

            int owner = m_vecSlice.get(i);
            int j = i;
            for (; j != nEnd; ++j) {
                if (m_vecSlice.get(j) != owner) {
                    break;
                }

                if (ppeer.IsInvalidSlice(j)) {
                    break;
                }
            }

            // found downloads range
            // save in vector and merge together the same owner
            int range = j - 1;
            CidPcb pcb1 = __GetCidPcb(owner);

            SliceRange slicer = new SliceRange();
            slicer.nSliceFrom = i;
            slicer.nSliceTo = j;

            if (pcb1 == null) {
                slicer.nCID = 0;
                for (; i < j; i++) {
                    m_vecSlice.set(i, 0);
                }
            } else {
                slicer.nCID = owner;
                slicer.nRequestTick = pcb1.getLastRequestTick();
                slicer.nLastWriteTick = pcb1.getLastReceiveTick();
                slicer.bIsP2P = pcb1.getType() != 2;

                long pass = pcb1.getRunningTime();
                long history = pcb1.GetHistoryDownload();
                // Speed in bytes per second comes from the owner's history divided by its running
                // time, and only after more than one second of running.
                if (pass > 1 * 1000) {
                    // bytes/s
                    int speed = (int) ((history * 1000) / pass);

                    if (speed > 0) {
                        int tmprange = slicer.nSliceTo - slicer.nSliceFrom; // slice count
                        // The division is on ints, so the test holds when the remaining bytes are
                        // fewer than one second of transfer at that speed. For example, 4 slices
                        // (65536 bytes) at 100000 B/s give 0. Such a range of 3 or more slices is
                        // then trimmed to its last 2 slices.
                        if ((tmprange * 16384 / speed < 1.0) && tmprange >= 3) {
                            slicer.nSliceFrom = slicer.nSliceTo - 2;
                        }
                    }
                }
            }

            pvecSr.add(slicer);

            // range was captured as j-1 before the free-owner branch moved i. After the loop's
            // ++i, the scan resumes at j.
            i = range;
        }
    }

    //
    // build all of the slice, and sort by every ns info
    //
    private void __BuildSliceRangeNGet(int nCID, Vector<SliceRange> pvecSr, int nBegin, int nEnd) {
        CidPcb pcb = GetCidPcbInfo(nCID);

        PeerDownLog ppeer = __QueryDownLog(pcb.getIP(), pcb.getPort());

        long zeroTick = System.currentTimeMillis();

        int i = nBegin;
        for (; i < nEnd; i++) {
            if (m_vecSlice.get(i) == -1) {
                continue;
            }

            if (ppeer.IsInvalidSlice(i)) {
                // invaild piece are in the seeders
                continue;
            }

            SliceRange slicer = new SliceRange();
            slicer.nCID = m_vecSlice.get(i);
            slicer.nSliceFrom = i;
            slicer.nSliceTo = i + 1;

            long nSliceFrom = 16384L * i;

            for (Map.Entry<Integer, CidPcb> entry : m_mapCidPcb.entrySet()) {
                CidPcb pCidPcb = entry.getValue();

                if (pCidPcb.ExistCurrentPos(nSliceFrom)) {
                    slicer.nNGet++;
                    slicer.bIsP2P = pCidPcb.getType() != 2;

                    if (pCidPcb.getLastRequestTick() > slicer.nRequestTick) {
                        slicer.nRequestTick = pCidPcb.getLastRequestTick();
                    }

                    if (pCidPcb.getLastReceiveTick() > slicer.nLastWriteTick) {
                        slicer.nLastWriteTick = pCidPcb.getLastReceiveTick();
                    }
                }
            }

            if (slicer.nNGet == 0) {
                // no one is downloading this slice, reset its owner
                m_vecSlice.set(i, 0);
                slicer.nCID = 0;
            }

            // Slices requested within the last 200 ms are left out. Those with 3 or more getters
            // need 500 ms. For example, at 300 ms a slice with 2 getters is listed and one with 3
            // is not.
            long pass = zeroTick - slicer.nRequestTick;
            if (pass < 200) {
                continue;
            }

            if (slicer.nNGet >= 3 && pass < 500) {
                continue;
            }

            pvecSr.add(slicer);
        }
    }

    /**
     * Serves only idle HTTP connections. With an unknown size the whole file is handed out as
     * 0..-1, without tagging slices. Otherwise it tries free ranges first and falls back to the
     * slow-slice ordering.
     */
    private eAction __AllocateRange(int nCid, long[] pFrom, long[] pTo) {
        boolean bAllocSuc = false;

        CidPcb pcb = __GetCidPcb(nCid);

        if (pcb == null) {
            m_nErrcode = 308;
            return eAction.eActionStop;
        }

        if (pcb.IsWorking()) {
            m_nErrcode = 307;
            return eAction.eActionStop;
        }

        if (pcb.getType() != 2) {
            m_nErrcode = 309;
            return eAction.eActionStop;
        }

        // 如果没有长度信息 默认下载整个
        if (m_fileLen == 0) {
            pFrom[0] = 0;
            pTo[0] = -1;
            pcb.AddRange(pFrom[0], pTo[0]);
            bAllocSuc = true;
        } else if (__TryAllocateRange(nCid, eSliceAlgorithm.eChooseFreeSliceDesc, pFrom, pTo)) {
            bAllocSuc = true;
            // The slices are tagged with this id before the range is recorded, so other
            // connections see them as owned.
            __set_slice_cid(nCid, pFrom[0], pTo[0]);
            pcb.AddRange(pFrom[0], pTo[0]);
        } else if (__TryAllocateRange(nCid, eSliceAlgorithm.eChooseSlowSliceDesc, pFrom, pTo)) {
            bAllocSuc = true;
            __set_slice_cid(nCid, pFrom[0], pTo[0]);
            pcb.AddRange(pFrom[0], pTo[0]);
        }

        if (bAllocSuc) {
            return eAction.eActionContinue;
        } else {
            m_nErrcode = 314;
            return eAction.eActionStop;
        }
    }

    // 写数据调用函数
    private eAction __WriteRange(int nCid, long From, long To) {
        // The checks come first. Then comes the duplicate test on the starting slice, then the
        // damaged-piece test, and only then is the range recorded. Slices are accounted only when
        // a full slice has built up since the aligned start, or when the file end is reached.
        if (From > m_fileLen || To > m_fileLen) {
            m_nErrcode = 315;
            return eAction.eActionStop;
        }

        CidPcb pcb = __GetCidPcb(nCid);
        if (pcb == null) {
            m_nErrcode = 308;
            return eAction.eActionStop;
        }

        PeerDownLog logdata = __QueryDownLog(pcb.getIP(), pcb.getPort());

        if (logdata == null) {
            return eAction.eActionStop;
        }

        if (pcb.getType() != 2) {
            m_nErrcode = 309;
            return eAction.eActionStop;
        }

        if (!pcb.IsWorking()) {
            m_nErrcode = 307;
            return eAction.eActionStop;
        }

        if (pcb.getCurrentPos() != From) {
            m_nErrcode = 315;
            return eAction.eActionStop;
        }

        // 检测重复下载 直接退出连接
        if (m_vecSlice.get(m_PieceInfo.GetSlicePosition(From)) == -1) {
            m_nP2SDonation += (To - From);
            m_nP2SDupBytes += (To - From);
            m_nErrcode = 316;
            return eAction.eActionStop;
        }

        boolean bAddPiece = __CheckDamPiece(m_PieceInfo.GetPiecePosition(From), From);

        if (!bAddPiece) {
            m_nErrcode = 313;
            return eAction.eActionStop;
        }

        pcb.SetRange(From, To);

        // Recorded per address and port so that a later ClrPieceAvail can mark these slices
        // invalid for this peer.
        logdata.AddDownloadedSlice(m_PieceInfo.GetSlicePosition(From), m_PieceInfo.GetSlicePosition(To), m_PieceInfo.GetSliceNum());

        int sbeg = 0, send = 0;
        long pFrom = pcb.GetFromAlign();

        // 下面计算重复下载的情况
        if (To == m_fileLen) {
            sbeg = (int) (pFrom / 16384L);
            send = m_vecSlice.size();
        } else {
            //判断是否已经下载满一个slice
            if (pcb.getCurrentPos() - pFrom >= 16384L) {
                pcb.SetFromAlign(To);
            } else {
                return eAction.eActionContinue;
            }

            sbeg = (int) (pFrom / 16384L);
            send = (int) (To / 16384L);
        }

        //根据block的偏移和大小 把需要确认的block下载的情况都更新
        for (int i = sbeg; i < send; i++) {
            int bsize = (int) (m_PieceInfo.GetSliceSize(i));
            m_nP2SDonation += bsize;
            pcb.AddHistoryDownload(bsize);
            if (m_vecSlice.get(i) == -1) {
                pcb.AddHistoryDownloadDup(bsize);
                m_nP2SDupBytes += bsize;
                m_nErrcode = 316;
                return eAction.eActionStop;
            }
            m_vecSlice.set(i, -1);
        }


        // The connection continues only when it is not at the file end and the next slice is still
        // unfinished. Otherwise it stops with 316 so the caller asks for a new range.
        if (To != m_fileLen && (m_vecSlice.get(send) != -1)) {
            return eAction.eActionContinue;
        } else {
            m_nErrcode = 316;
            return eAction.eActionStop;
        }
    }

    //从所有的CIDPCB列表里面，找到可以分配负责范围的CIDPCB来提供下载
    private boolean __TryAllocateRange(int nCid, eSliceAlgorithm slicemode, long[] pFrom, long[] pTo) {
        CidPcb pcb = GetCidPcbInfo(nCid);
        if (pcb == null) {
            return false;
        }
        Vector<SliceRange> vec = new Vector<SliceRange>();

        int nEndPos = m_vecSlice.size();

        if (m_nPriviligeUpdateBytes > 0 && m_nMaxConnects != 1) {
            if (m_nPriviligeSliceNum < nEndPos) {
                nEndPos = m_nPriviligeSliceNum;
            }
        }

        if (slicemode == eSliceAlgorithm.eChooseFreeSliceDesc) {// 从大的空闲SLICE开始下载
            __BuildSliceRange(nCid, vec, 0, nEndPos);

            // nType is static and shared by every SliceRange, so it is set just before each sort
            // to pick the ordering that Collections.sort uses.
            SliceRange.nType = 0;
            Collections.sort(vec);
        } else if (slicemode == eSliceAlgorithm.eChooseSlowSliceDesc) {
            // 从 NS 多  或者 request tick 久的开始下始
            __BuildSliceRangeNGet(nCid, vec, 0, nEndPos);

            SliceRange.nType = 1;
            Collections.sort(vec);
        } else {
            return false;
        }

        if (vec.isEmpty()) {
            return false;
        }

        int i = 0;

        long piece_offset = 0;
        SliceRange slice = vec.get(i);

        // Only in free mode: a range already owned by another connection is split by starting
        // halfway through it. For example, if GetRange() returns 20, the offset is 10. A range
        // that is too short to split fails this mode.
        if (slicemode == eSliceAlgorithm.eChooseFreeSliceDesc && slice.nCID != 0) {
            if (slice.GetRange() <= m_nHttpMinPiece) {
                return false;
            } else {
                piece_offset = slice.GetRange() / 2;
            }
        }

        pFrom[0] = (piece_offset + slice.nSliceFrom) * 16384L;
        // The end is capped at the file length so a short final slice does not run past the file.
        pTo[0] = Math.min(slice.nSliceTo * 16384L, m_fileLen);

        return true;
    }

    /**
     * Converts piece-relative offsets to absolute bytes, tags the covered slices with the
     * connection and records the range on it.
     */
    private eAction __AllocateSucessEnd(CidPcb pcb, int nCid, int piece, int beg, int end) {
        long offset = (long) piece * m_PieceInfo.GetPieceLen();
        long From = beg + offset;
        long To = end + offset;

        __set_slice_cid(nCid, From, To);
        pcb.AddRange(From, To);

        long slice_beg = m_PieceInfo.GetSlicePosition(From);
        long slice_end = m_PieceInfo.GetSlicePosition(To - 1);

        for (long i = slice_beg; i <= slice_end; i++) {
        }

        return eAction.eActionContinue;
    }

    /**
     * Serves only P2P connections. It searches backward inside the window first; the end-game pass
     * is tried only for seeders.
     */
    private eAction __AllocateSlice(int nCid, int[] piece, int[] beg, int[] end) {
        CidPcb pcb = __GetCidPcb(nCid);
        if (pcb == null) {
            // the task has stop
            m_nErrcode = 308;
            return eAction.eActionStop;
        }

        if (pcb.getType() != 1) {
            m_nErrcode = 309;
            return eAction.eActionStop;
        }

        if (__TryAllocateSlice(eSliceAlgorithm.eP2PChooseSliceBack, pcb, piece, beg, end)) {
            return __AllocateSucessEnd(pcb, nCid, piece[0], beg[0], end[0]);
        } else if (pcb.IsSeeder() && __TryAllocateSlice(eSliceAlgorithm.eP2PEndGame, pcb, piece, beg, end)) {
            return __AllocateSucessEnd(pcb, nCid, piece[0], beg[0], end[0]);
        }

        m_nErrcode = 314;
        return eAction.eActionStop;
    }

    /**
     * Bounds are checked against the piece length and count before anything else. A duplicate
     * block is charged to the totals and to the transport counters. Otherwise the block is
     * recorded, and once ExistToPos confirms the end was reached, the whole block is counted and
     * the slice holding From is marked finished, then it stops with 316.
     */
    private eAction __WriteSlice(int nCid, int piece, int begin, int end) {
        if (begin < 0 || piece < 0 ||
                begin > m_PieceInfo.GetPieceLen() ||
                end > m_PieceInfo.GetPieceLen() ||
                piece >= m_PieceInfo.GetPieceNum()) {
            m_nErrcode = 315;
            return eAction.eActionStop;
        }

        if (end < begin) {
            m_nErrcode = 315;
            return eAction.eActionStop;
        }

        long offset = (long) piece * m_PieceInfo.GetPieceLen();
        long From = begin + offset;
        long To = end + offset;

        CidPcb pcb = __GetCidPcb(nCid);
        if (pcb == null) {
            m_nErrcode = 308;
            return eAction.eActionStop;
        }

        if (!pcb.IsWorking()) {
            m_nErrcode = 307;
            return eAction.eActionStop;
        }

        if (pcb.getType() != 1) {
            m_nErrcode = 309;
            return eAction.eActionStop;
        }

        if (!pcb.ExistCurrentPos(From)) {
            m_nErrcode = 315;
            return eAction.eActionStop;
        }

        // 检测重复下载
        if (m_vecSlice.get(m_PieceInfo.GetSlicePosition(From)) == (-1)) {
            // The whole write is charged as both donation and duplicate, split by transport, with
            // unknown types falling under Utp.
            m_nP2PDonation += (end - begin);
            m_nP2PDupBytes += (end - begin);
            pcb.AddHistoryDownloadDup(end - begin);

            eP2pType type = pcb.getP2PType();
            if (type == eP2pType.eP2pTypeTcp) {
                m_nP2PTcpDonation += end - begin;
                m_nP2PTcpDupBytes += end - begin;
            } else if (type == eP2pType.eP2pTypeUdp) {
                m_nP2PUdpDonation += end - begin;
                m_nP2PUdpDupBytes += end - begin;
            } else {
                m_nP2PUtpDonation += end - begin;
                m_nP2PUtpDupBytes += end - begin;
            }

            m_nErrcode = 316;
            return eAction.eActionStop;
        }

        // check dam piece
        boolean bAddPiece = __CheckDamPiece(m_PieceInfo.GetPiecePosition(From), From);
        if (!bAddPiece) {
            m_nErrcode = 313;
            return eAction.eActionStop;
        }

        long t_beg = begin, t_end = end;
        // The range is recorded before the completion test, so partial writes build up in the
        // connection until ExistToPos(To) holds.
        pcb.SetRange(From, To);

        // 下面计算重复下载的情况
        if (!pcb.ExistToPos(To)) {
            return eAction.eActionContinue;
        }

        {
            long downsize = t_end - t_beg;
            m_nP2PDonation += downsize;

            eP2pType type = pcb.getP2PType();
            if (type == eP2pType.eP2pTypeTcp) {
                m_nP2PTcpDonation += downsize;
            } else if (type == eP2pType.eP2pTypeUdp) {
                m_nP2PUdpDonation += downsize;
            } else {
                m_nP2PUtpDonation += downsize;
            }

            pcb.AddHistoryDownload((int) downsize);

            int slice = m_PieceInfo.GetSlicePosition(From);
            m_vecSlice.set(slice, -1);
        }

        m_nErrcode = 316;
        return eAction.eActionStop;
    }

    /**
     * In back mode it walks down from the window end and takes the first slice that is unfinished,
     * not invalid for this peer, held by the peer, and not blocked by its owner. In end-game mode
     * it takes the first entry of the tick-ordered list that this peer is not already on and can
     * serve.
     */
    private boolean __TryAllocateSlice(eSliceAlgorithm slicemode, CidPcb pnew, int[] pieces, int[] begins, int[] ends) {
        Vector<SliceRange> vec = new Vector<SliceRange>();
        int i = 0;
        boolean bfind = false;

        if (!__UpdateP2pWin()) {
            return false;
        }

        PeerDownLog pdown = __QueryDownLog(pnew.getIP(), pnew.getPort());
        // 下面是 Vec 处理过程
        if (slicemode == eSliceAlgorithm.eP2PChooseSliceBack) {
            i = m_nP2PWinEnd;
            for (; i >= 0; i--) {

                if (m_vecSlice.get(i) == -1) {
                    continue;
                }

                if (pdown.IsInvalidSlice(i)) {
                    continue;
                }

                // 是否满足本节点的要求
                // 1. 判断任务时候是 P2p 如果不是不判断是否下载这段时间
                // 2. 如果是p2p http  判断前一个sulce是否是这块
                int dlid = m_vecSlice.get(i);
                // A slice owned by another P2P peer is skipped while that peer is downloading it.
                // A slice owned by HTTP is taken only when the slice before it has the same HTTP
                // owner, so the start of an HTTP run stays with HTTP. Free slices (0) skip both
                // checks.
                if (dlid > 0) {
                    CidPcb dlpcb = __GetCidPcb(dlid); // slice dl peer
                    if (dlpcb != null && dlpcb.getType() != 2 && dlpcb.IsDlSlice(i)) {
                        continue;
                    }

                    if (dlpcb != null && i >= 1 && dlpcb.getType() == 2) {
                        if (m_vecSlice.get(i - 1) != dlid) {
                            continue;
                        }
                    }
                }

                // 必须有这一段
                if (!pnew.IsAvail(i)) {
                    continue;
                }

                bfind = true;
                break;
            }
        } else if (slicemode == eSliceAlgorithm.eP2PEndGame) {
            int nEndSlice = m_vecSlice.size();
            if (!m_bPrivilige) {
                if (m_nPriviligeUpdateBytes > 0 && m_nPriviligeSliceNum < nEndSlice) {
                    nEndSlice = m_nPriviligeSliceNum;
                }
            }

            __BuildSliceRangeNGet(pnew.getCid(), vec, 0, nEndSlice);

            SliceRange.nType = 1;
            Collections.sort(vec);
            for (i = 0; i < vec.size(); ++i) {
                SliceRange slice_range = vec.get(i);
                long pos = ((long) slice_range.nSliceFrom) * 16384L;
                if (pnew.ExistCurrentPos(pos)) {
                    // New Cid 已经存在
                    continue;
                }

                if (!pnew.IsAvail(slice_range.nSliceFrom)) {
                    // 必须有这一段
                    continue;
                }

                if (pdown.IsInvalidSlice(slice_range.nSliceFrom)) {
                    continue;
                }

                pieces[0] = m_PieceInfo.GetPieceBegin(slice_range.nSliceFrom);
                // Slice positions inside the piece are whole slices: the begin offset is the
                // slice's index within the piece times 16384, and the end adds the slice's own
                // size, which is shorter for the last slice.
                begins[0] = (slice_range.nSliceFrom % m_PieceInfo.GetSubpieceNum()) * 16384;
                ends[0] = begins[0] + m_PieceInfo.GetSliceSize(slice_range.nSliceFrom);

                pdown.AddDownloadedSlice(slice_range.nSliceFrom, slice_range.nSliceFrom, m_PieceInfo.GetSliceNum());
                return true;
            }
            return false;
        }

        if (!bfind) {
            return false;
        }

        // 下面初始化slice参数
        __alloc_slice_info(i, pieces, begins, ends);
        pdown.AddDownloadedSlice(i, i, m_PieceInfo.GetSliceNum());

        return true;
    }

    /**
     * Linear search by address and port. When nothing matches, a new log is appended and returned,
     * so callers never get null.
     */
    private PeerDownLog __QueryDownLog(String szAddr, int nPort) {
        for (int i = 0; i < m_vecDownLog.size(); i++) {
            PeerDownLog ppeer = m_vecDownLog.get(i);
            if (ppeer.IsEqual(szAddr, nPort)) {
                return ppeer;
            }
        }

        PeerDownLog ppeer = new PeerDownLog(szAddr, nPort);
        m_vecDownLog.add(ppeer);
        return ppeer;
    }

    private CidPcb __GetCidPcb(int nCid) {
        CidPcb pcb = m_mapCidPcb.get(nCid);
        return pcb;
    }


    /**
     * Tags every slice from the one containing From to the one containing To-1, so an end that
     * falls exactly on a slice boundary does not claim the next slice.
     */
    private void __set_slice_cid(int nCid, long From, long To) {
        int slice_beg = m_PieceInfo.GetSlicePosition(From);
        int slice_end = m_PieceInfo.GetSlicePosition(To - 1);

        for (int i = slice_beg; i <= slice_end; i++) {
            m_vecSlice.set(i, nCid);
        }
    }

    /**
     * Turns a slice number into its piece and its byte offsets inside that piece, in the same way
     * as the end-game branch.
     */
    private void __alloc_slice_info(int slice, int[] pPiece, int[] pBegin, int[] pEnd) {
        pPiece[0] = m_PieceInfo.GetPieceBegin(slice);
        pBegin[0] = (slice % m_PieceInfo.GetSubpieceNum()) * 16384;
        pEnd[0] = pBegin[0] + m_PieceInfo.GetSliceSize(slice);
    }


    /**
     * Sorts in place by swapping field values between entries instead of moving them in the
     * vector. nType 0 puts the larger GetRange() first. nType 1 puts fewer getters first and, on
     * ties, the older request first.
     */
    private void BubbleSort(Vector<SliceRange> pvecSr, int nType) {
        int num = pvecSr.size();
        SliceRange sliceTmp = new SliceRange();
        for (int i = 0; i < num; i++) {
            for (int j = i + 1; j < num; j++) {
                boolean Exchange = false;
                SliceRange ptmp = pvecSr.get(i);
                SliceRange ptmp2 = pvecSr.get(j);
                if (nType == 0) {
                    long nTmp = ptmp.GetRange();
                    if (nTmp < ptmp2.GetRange()) {
                        Exchange = true;
                    }
                } else if (nType == 1) {
                    if (ptmp.nNGet > ptmp2.nNGet || (ptmp.nNGet == ptmp2.nNGet && ptmp.nRequestTick > ptmp2.nRequestTick)) {
                        Exchange = true;
                    }
                }

                if (Exchange) {
                    sliceTmp.nCID = ptmp2.nCID;
                    sliceTmp.bIsP2P = ptmp2.bIsP2P;
                    sliceTmp.nSliceFrom = ptmp2.nSliceFrom;
                    sliceTmp.nSliceTo = ptmp2.nSliceTo;
                    sliceTmp.nRequestTick = ptmp2.nRequestTick;
                    sliceTmp.nLastWriteTick = ptmp2.nLastWriteTick;
                    sliceTmp.nNGet = ptmp2.nNGet;

                    ptmp2.nCID = ptmp.nCID;
                    ptmp2.bIsP2P = ptmp.bIsP2P;
                    ptmp2.nSliceFrom = ptmp.nSliceFrom;
                    ptmp2.nSliceTo = ptmp.nSliceTo;
                    ptmp2.nRequestTick = ptmp.nRequestTick;
                    ptmp2.nLastWriteTick = ptmp.nLastWriteTick;
                    ptmp2.nNGet = ptmp.nNGet;

                    ptmp.nCID = sliceTmp.nCID;
                    ptmp.bIsP2P = sliceTmp.bIsP2P;
                    ptmp.nSliceFrom = sliceTmp.nSliceFrom;
                    ptmp.nSliceTo = sliceTmp.nSliceTo;
                    ptmp.nRequestTick = sliceTmp.nRequestTick;
                    ptmp.nLastWriteTick = sliceTmp.nLastWriteTick;
                    ptmp.nNGet = sliceTmp.nNGet;
                }
            }
        }
    }
}
