/*
 * Holds the per-source download state for one cid: which pieces it has, the byte ranges requested
 * from it and its timing and volume counters. A scheduler adds ranges with AddRange, advances them
 * with SetRange as data arrives, and removes them with ClrRange or CheckTimeOut. IsHungry,
 * IsDlSlice and the position queries read the same m_dling vector to decide what to request next.
 * Type 2 sources are treated as having every piece and keep no bitfield, while type 1 alone can
 * carry a P2P type.
 */
package com.qihoo.pdown.taskmgr;

import java.util.Vector;

class CidPcb {

	/** cid 创建 */
	public CidPcb(int nCid, int nType, String strIP, int nPort, long nSize) {

		m_cid = nCid;
		m_nHistoryDown = 0;
		m_nHistoryDownDup = 0;
		this.m_nVersion = 0;
		this.m_nPort = nPort;
		this.m_strIP = strIP;
		this.m_nType = nType;
		// Sizes the piece layout that IsAvail and IsSeeder consult; m_nP2Ptype stays null until
		// SetP2PType is called on a type 1 source.
		m_PieceInfo.Reset(nSize);
		this.m_bWorking = false;
		this.m_nRequestTick = 0;
		this.m_nReceiveTick = 0;
		this.m_nInitTick = System.currentTimeMillis();
	}

	/** 是否有块 */
	public boolean IsAvail(int nIndex) {
		// A type 2 source always reports the piece as present; other types test the bitfield at
		// the position PieceInfo gives for the index.
		if (this.m_nType == 2) {
			return true;
		} else {
			return m_bfHave.IsSet(m_PieceInfo.GetPieceBegin(nIndex));
		}
	}

	/** 设置位图数据 */
	public boolean SetBitfield(byte[] pos, int nSize) {
		if (this.m_nType == 2) {
			return false;
		} else {
			m_bfHave.BuildFrom(pos, nSize);
			return true;
		}
	}

	/** 设置位图数据 */
	public boolean SetBitfield(int nPos) {
		if (this.m_nType == 2) {
			return false;
		} else {
			m_bfHave.Set(nPos, true);
			return true;
		}
	}

	/** 获取位图数据 */
	public byte[] GetBitfield() {
		if (this.m_nType == 2) {
			return null;
		}

		else {
			return m_bfHave.BitString();
		}
	}

	public int GetBitfieldCount() {
		if (this.m_nType == 2) {
			return 0;
		} else {
			return m_bfHave.BitCount();
		}
	}

	/** 设置 p2p 资源类型 */
	public void SetP2PType(eP2pType nP2PType) {
		if (this.m_nType == 1) {
			this.m_nP2Ptype = nP2PType;
		}
	}

	public void SetVersion(int nVersion) {
		this.m_nVersion = nVersion;
	}

	public int GetVersion() {
		return this.m_nVersion;
	}

	/** 增加下载项 */
	public boolean AddRange(long nFrom, long nTo) {
		this.m_bWorking = true;
		CidDownloading dling = new CidDownloading();
		dling.RequestFrom = nFrom;
		dling.CurrentPos = nFrom;
		dling.FromAlign = nFrom;
		dling.RequestTo = nTo;
		dling.RequestTick = System.currentTimeMillis();
		dling.ReceiveTick = dling.RequestTick;
		m_dling.add(dling);
		this.m_nRequestTick = dling.RequestTick;

		return true;
	}

	/** 设置接收到数据 */
	public boolean SetRange(long nFrom, long nTo) {

		boolean bHas = false;

		for (int i = 0; i < m_dling.size(); i++) {
			CidDownloading dling = m_dling.get(i);

			if (dling.CurrentPos == nFrom) {
				dling.CurrentPos = nTo;
				this.m_nReceiveTick = System.currentTimeMillis();
				dling.ReceiveTick = this.m_nReceiveTick;
				bHas = true;
				break;
			} else if (dling.RequestFrom == nFrom) // 应该不存在这种情况
			{

				dling.CurrentPos = nTo;
				this.m_nReceiveTick = System.currentTimeMillis();
				dling.ReceiveTick = this.m_nReceiveTick;
				bHas = true;
				break;
			}
		}

		return bHas;
	}

	/** 清除接收数据 */
	public void ClrRange(long nFrom, long nTo) {

		// For types other than 2, only the first range matching both ends exactly is removed; for
		// type 2, every range is dropped.
		if (this.getType() != 2) {
			for (int i = 0; i < m_dling.size(); i++) {
				CidDownloading dling = m_dling.get(i);
				if ((dling.RequestFrom == nFrom) && (nTo == dling.RequestTo)) {
					m_dling.remove(i);
					if (m_dling.size() == 0) {
						this.m_bWorking = false;
					}
					break;
				}
			}
		} else {
			m_dling.clear();
			this.m_bWorking = false;
		}

	}

	public boolean IsWorking() {
		return this.m_bWorking;
	}

	/** 判断 peer 是否为种子 */
	public boolean IsSeeder() {
		if (this.m_nType == 2) {
			return true;
		} else {
			return (m_bfHave.DoneCount() >= m_PieceInfo.GetPieceNum() && m_PieceInfo
					.GetPieceNum() > 0);
		}
	}

	public int getType() {
		return this.m_nType;
	}

	public eP2pType getP2PType() {
		return this.m_nP2Ptype;
	}

	public String getIP() {
		return this.m_strIP;
	}

	public int getPort() {
		return this.m_nPort;
	}

	public int getCid() {
		return this.m_cid;
	}

	/** 判断调度器的饥饿状态 */
	public boolean IsHungry() {
		int nMaxDL = 1;
		if (this.getType() == 1) {
			nMaxDL = 5;
		}

		if (this.getType() == 1
				&& GetHistoryDownload() <= 5 * 16 * 1024) {
			nMaxDL = 1;
		}

		if (((int) m_dling.size()) >= nMaxDL) {
			return false;
		}

		return true;
	}

	/** 检测超时状态 */
	public void CheckTimeOut() {
		long newTick = System.currentTimeMillis();
		// At most one range is removed per call, namely the first whose last receipt is more than
		// 60 seconds old.
		for (int i = 0; i < m_dling.size(); i++) {
			if (newTick - m_dling.get(i).ReceiveTick > 60000l) {
				m_dling.remove(i);
				if (m_dling.size() == 0) {
					this.m_bWorking = false;
				}
				break;
			}
		}
	}

	/** 判断是否处于下载状态 */
	public boolean IsDlSlice(int nSlice) {
		boolean bRet = false;
		// Slices are 16 KiB, so slice 3 matches a range requested from byte 49152.
		long nPos = (long) nSlice * (1024) * 16;

		for (int i = 0; i < m_dling.size(); i++) {

			CidDownloading dling = m_dling.get(i);
			if (dling.RequestFrom == nPos) {
				bRet = true;
				break;
			}
		}

		return bRet;
	}

	/** 获取最旧的发送数据请求 */
	public long GetOldestRequestTick() {
		// Returns the smallest request tick among open ranges, or 0 when none are open.
		long nTick = -1;
		for (int i = 0; i < m_dling.size(); i++) {
			CidDownloading dling = m_dling.get(i);
			if (nTick == -1 || dling.RequestTick < nTick) {
				nTick = dling.RequestTick;
			}
		}

		if (nTick == -1) {
			nTick = 0;
		}

		return nTick;
	}

	public long getLastRequestTick() {
		return this.m_nRequestTick;
	}

	public long getLastReceiveTick() {
		return this.m_nReceiveTick;
	}

	public long getRunningTime() {
		return System.currentTimeMillis() - this.m_nInitTick;
	}

	/** 获取总的下载长度 */
	public long getPendingLen() {
		long nLen = 0;
		for (int i = 0; i < m_dling.size(); i++) {
			CidDownloading dling = m_dling.get(i);
			// Sums the full requested spans regardless of how far CurrentPos has advanced.
			nLen += dling.RequestTo - dling.RequestFrom;
		}

		return nLen;
	}

	/** 获取下载中的数据段 */
	public Vector<CidDownloading> GetDling() {
		// Returns the live vector, so changes made by the caller affect this source's state
		// directly.
		return this.m_dling;
	}

	/** 获取当前接收到数据的位置 */
	public long getCurrentPos() {
		// The position getters and setters below act only on the first open range and do nothing,
		// or return 0, when the vector is empty.
		if (m_dling.size() > 0) {
			return m_dling.get(0).CurrentPos;
		}

		return 0;
	}

	/** 获取请求的数据段起始位置 */
	public long GetFromAlign() {

		if (m_dling.size() > 0) {
			return m_dling.get(0).FromAlign;
		}

		return 0;
	}

	public void SetFromAlign(long nPos) {
		if (m_dling.size() > 0) {
			// Rounds down to a 16 KiB boundary, so 40000 becomes 32768.
			m_dling.get(0).FromAlign = nPos / (16 * 1024) * (16 * 1024);
		}
	}

	public void SetToPos(long nPos) {
		if (m_dling.size() > 0) {
			m_dling.get(0).RequestTo = nPos;
		}
	}

	/** 判断当前是否在下载中 */
	public boolean ExistCurrentPos(long nPos) {
		boolean bRet = false;
		for (int i = 0; i < m_dling.size(); i++) {

			CidDownloading dling = m_dling.get(i);
			if (dling.CurrentPos == nPos) {
				bRet = true;
				break;
			}
		}

		return bRet;
	}

	/** 判断当前任务是否已经在任务队列中 */
	public boolean ExistToPos(long nPos) {
		boolean bRet = false;
		for (int i = 0; i < m_dling.size(); i++) {

			CidDownloading dling = m_dling.get(i);
			if (dling.RequestTo == nPos) {
				bRet = true;
				break;
			}
		}

		return bRet;
	}

	/** 设置 pcb 数据块大小 */
	public void setSize(long nSize) {
		// Resizing the piece layout does not clear the bitfield.
		m_PieceInfo.Reset(nSize);
	}

	/**  增加下载的数据长度 */
	public void AddHistoryDownload(int nSize) {
		this.m_nHistoryDown += nSize;
	}

	public long GetHistoryDownload() {
		return this.m_nHistoryDown;
	}

	/**  增加下载的数据长度(重复部分) */
	public void AddHistoryDownloadDup(int nSize) {
		this.m_nHistoryDownDup += nSize;
	}

	public long getHistoryDownloadDup() {
		return this.m_nHistoryDownDup;
	}

	/** p2p 资源类型 */
	private eP2pType m_nP2Ptype;

	/** 用户块信息 */
	private PieceInfo m_PieceInfo = new PieceInfo();

	/** 位图 */
	private BitField m_bfHave = new BitField();
	
	/** 下载的数据信息   */
	Vector<CidDownloading> m_dling = new Vector<CidDownloading>();

	/** cid */
	private int m_cid;

	/** 历史下载的数据长度 */
	private long m_nHistoryDown;

	/* 历史下载的数据长度(重复部分) */
	private long m_nHistoryDownDup;

	/** 调度器版本信息 */
	private int m_nVersion;

	/* 调度器端口 */
	private int m_nPort;

	/* ip 地址 */
	private String m_strIP;

	/* 调度器类型 */
	private int m_nType;

	/* cid 工作状态 */
	private boolean m_bWorking;

	/* 调度器最后一次发送数据时间 */
	private long m_nRequestTick; // ms

	/* 调度器最后一次接收数据时间 */
	private long m_nReceiveTick; // ms

	/* 调度器初始化时间 */
	private long m_nInitTick;
}
