/*
 * Dispatches incoming uTP datagrams to the registered client sockets and sends outgoing datagrams
 * through the tracker agent. ProcessMessage reads the header, then routes a reset or data packet
 * to the socket whose remote address and connection ID match. For a packet with no matching socket
 * it either sends a rate-limited reset or, for a SYN, builds a new accepted socket. m_listRst
 * remembers recent resets so that repeats are not answered, and Ontimer must be called
 * periodically to expire its entries and to update the shared Base.utp_current_ms.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedList;

public class CUTPSocket {

	public static final byte _UTP_DEFAULT_VER = 0x1;
	public static final byte _UTP_HEADER_FLAG_ = 0x00;
	public static final int RST_INFO_TIMEOUT = 10000;     /* 10 secs */
	public static final int RST_INFO_LIMIT = 1000;        /* Max 1000 concurrent RST's */  

	/**  连接socket链表   */
	LinkedList<CUTPClientSocket> m_listSocket = new LinkedList<CUTPClientSocket>();  //连接CSocket类型对象
	
	/**  一段时间内RST_INFO_LIMIT个数*/
	LinkedList<utp_rstinfo> m_listRst = new LinkedList<utp_rstinfo>();
	
	/**   Tracker 对象   */
	CTrackerAgent m_tracker = null;
	
	class utp_rstinfo {
		 InetSocketAddress addr;
		 short connid;
		 short ack_nr;
		 long timestamp;
	 };

	boolean Init() {
		return true;
	}

	/**
	 * 将一个连接 socket 添加到 utp 控制器中
	 * */
	boolean AddSocket(CUTPClientSocket sock) {
		if (m_listSocket.contains(sock)) {
			return false;
		}
		m_listSocket.addLast(sock);
		return true;
	}

	/**
	 * 在utp 控制器中，将一个连接socket 移除
	 * */
	boolean RemoveSocket(CUTPClientSocket sock) {
		if (!m_listSocket.contains(sock)) {
			return false;
		}	
		m_listSocket.remove(sock);	
		return true;
	}

	/**
	 * The tracker agent is fetched lazily from Engine on first use; while none is available,
	 * nothing is sent and false is returned.
	 */
	boolean SendPacketTo(byte[] data, int len, InetSocketAddress addr) {
	
		assert(addr != null);
		if(addr==null){
			return false;	
		}
		
		if(m_tracker!=null) {
			m_tracker.SendData(data, len, addr);
			return true;
		}else {
			m_tracker = Engine.getTrackerInstance();
			if(m_tracker!=null) {
				m_tracker.SendData(data, len, addr);		
				return true;
			}
		}	

		return false;
	}

	/**
	 * Offers the message to each socket in order and stops at the first one that handles it.
	 */
	boolean ProcessTrackerMessage(int sock, int type) {

		for (CUTPClientSocket socket : m_listSocket) {
			if (socket.ProcessTrackerMessage(sock, type)) {
				return true;
			}
		}

		return false;
	}

	boolean ProcessMessage(byte[] data, int len, InetSocketAddress addr) {
		utp_header header = new utp_header();
		if (!header.InitData(data)) {
			return false;
		}
	
		// The low nibble of type_version carries the protocol version and the high nibble carries
		// the packet type; only version 1 is processed.
		if ((header.type_version & 0xF) != _UTP_DEFAULT_VER) {
			return false;
		}
	
		byte type = (byte)(header.type_version >> 4);
		short connid = header.connid;
		// The peer's sequence number is kept as the ack number used for a reset reply and for
		// matching earlier resets.
		short ack_nr = header.seq_nr;
		
		for (CUTPClientSocket socket : m_listSocket) {	
			if (Base.equals(socket.GetRemoteAddr(), addr)) {
				/* ST_RESET is accepted as long as the ID is correct. */
				if (type == eutp_st.ST_RESET.ordinal() && 
						(socket.GetLocalSeed() == connid || socket.GetRemoteSeed() == connid)) {
					if (socket.GetSocketState() == CONN_STATE.CS_SYN_SENT) {
						socket.Disconnect(60005);
					}else {
						socket.Disconnect(60006);
					}
					return true;
				}
			
				/* Check for connection ID. */
				if (type != eutp_st.ST_SYN.ordinal() && socket.GetRemoteSeed() == connid) {
					return socket.ProcessUtpMessage(data, len, addr);
				}
			}
		}

		/* This socket doesn't exist */
		if (type != eutp_st.ST_SYN.ordinal()) {
			/* Check if we've recently sent a RST to this address+connid */
			for (utp_rstinfo rst : m_listRst) {
				 if (rst.connid == connid && Base.equals(rst.addr, addr) && ack_nr == rst.ack_nr) {
				 /* Update the timestamp */
					 rst.timestamp = Base.GetTickCount();
					 return true;
				 }
			 }
	
			 /* Check to see if we have too many concurrent RST's */
			 if (m_listRst.size() > RST_INFO_LIMIT) {
				 return true;
			 }
	
			 /* Add it to the list so we won't get flooded */ 
			 utp_rstinfo rst = new utp_rstinfo();
			 rst.addr = addr;
			 rst.ack_nr = ack_nr;
			 rst.connid = connid;
			 rst.timestamp = Base.GetTickCount();
			 m_listRst.addLast(rst);
			
			 // The random sequence number is narrowed to 16 bits by the short cast.
			 SendReset(connid, ack_nr, (short)(Math.random() * 1000 * 1000 * 1000), addr);	
			 return false;
		}

		/* This is a connection */
		boolean bsend = true; 
		// A SYN from an address that already has a socket is ignored.
		for (CUTPClientSocket socket : m_listSocket) {	
			if (Base.equals(socket.GetRemoteAddr(), addr)) {
				bsend = false;
				break;
			}
		}
		 
		if(!bsend){
			return false;
		}

		// The new socket is accepted, fed this SYN, marked connected and then acknowledged, in
		// that order.
		CUTPClientSocket newSocket = new CUTPClientSocket(null);
		newSocket.TryAccept(addr);
		newSocket.ProcessUtpMessage(data, len, addr);
		newSocket.SetSocketState(CONN_STATE.CS_CONNECTED);

		newSocket.send_ack(true);

		return false;
	 }

	 boolean SendReset(short local_id, short ack_nr, short seq_nr, InetSocketAddress addr) {
		 utp_header rst = new utp_header();
		 rst.flag = _UTP_HEADER_FLAG_;
		 rst.type_version = (byte)((eutp_st.ST_RESET.ordinal() << 4) | _UTP_DEFAULT_VER);
		 rst.ext = 0;
		 rst.connid = local_id;
		 rst.ack_nr = ack_nr;
		 rst.seq_nr = seq_nr;
		 rst.windowsize = 0;
		 rst.payload = 0;
		 rst.reply_micro = 0;
		 rst.tv_usec = 0;

		 byte[] pdata = rst.ToByteArr();
		 return SendPacketTo(pdata, pdata.length, addr);
	 }

	 /**
	  * Records tick as the shared current time and drops reset records that are at least 10
	  * seconds old. For example, a record stamped 5000 is removed at tick 15000.
	  */
	 int Ontimer(long tick) {
		 Iterator<utp_rstinfo> iter = m_listRst.iterator();
		 utp_rstinfo rst;
		 Base.utp_current_ms = tick;
		 while(iter.hasNext()) {
			rst = iter.next();
			if(Base.utp_current_ms - rst.timestamp >= RST_INFO_TIMEOUT) {
				iter.remove();
			}
		 }
		
		 return 0;
	 }
};
