/*
 * Runs the UDP side of a peer-to-peer downloader: it resolves the tracker host, logs in, sends
 * resource announcements, peer queries, heartbeats and firewall keep-alives, and matches each
 * reply to its request by sequence number. Outgoing packets reach OnAsyncUdpSend through the
 * network manager, which either sends them at once into m_BufferSended or parks them in
 * m_BufferSend until login succeeds. Ontimer drives retransmission, heartbeats and tracker-timeout
 * recovery. Incoming datagrams reach OnReceive, which routes them either to the UTP socket or to
 * ProcessTrackerMsg and its per-command handlers. Init() must succeed before any other method does
 * anything, because every method checks m_init.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.LinkedBlockingDeque;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;
import java.util.Vector;

/**
 * Every tracker packet is built big-endian as a 2-byte total length, a 2-byte command id and a
 * 4-byte sequence number, usually followed by the 20-byte peer id.
 */
public class CTrackerAgent extends CAsyncSocketEx{
	/**
	 * Packets already sent and still waiting for a reply. The head is the one retransmitted by
	 * HandleSendMsg, and replies remove entries by matching sequence number. Login and heartbeat
	 * packets are pushed to the front.
	 */
	private LinkedBlockingDeque<_packet> m_BufferSended		= new LinkedBlockingDeque<_packet>(128);
	/**
	 * Common-rank packets created while not logged in. They are moved into m_BufferSended one per
	 * HandleSendMsg call once m_bLogined is true.
	 */
	private LinkedBlockingDeque<_packet> m_BufferSend		= new LinkedBlockingDeque<_packet>(128);
	/**
	 * Receive buffer reused by every OnReceive call. It is cleared before each receive so the
	 * position after receive equals the datagram length.
	 */
	ByteBuffer m_r_buff 		= ByteBuffer.allocate(2048);
	private CTrackerAgent m_tracker 					= null;
	private TaskMgr m_taskMgr							= Engine.getTaskMgrInstance();
	private CAsyncNetwork m_NetMgr						= Engine.getNetworkMgrInstance();
	private CUTPSocket m_theUTP 						= Engine.getUTPSocketInstance();
	private String m_strHostIp							= new String();
	private boolean m_init								= false;
	/**
	 * Next sequence number to stamp. Most builders advance it by the packet length they just
	 * built, so consecutive packets get distinct values, for example 0, then 44 after a login,
	 * then 80 after a heartbeat.
	 */
	private long m_uSequence							= 0;
	private boolean m_bLogined							= false;
	private long m_dwKeepAliveTime						= 0;
	private long m_dwServerTime							= 0;
	private int m_uLocalPort							= 0;
	private int m_uWanIP								= 0;
	private int m_uWanPort								= 0;
	private int m_dwUdpDnsParseCnt						= 0;
	private int m_iServerTimeOutCount					= 0;
	private long m_dwFireWallTime						= 0;
	/**
	 * Round-trip time in milliseconds of the most recently matched reply. ProcessTrackerMsg resets
	 * it to 0 for each datagram, so an unmatched reply reports 0.
	 */
	private long m_dwLastPacketTick						= 0;
	private int m_dwLastPacketRetry						= 0;
	private long m_dwLastPacketTotalTick				= 0;
	
	/**
	 * Time of the last task activity, set through SetHaveTaskTick. After 10 minutes without an
	 * update, UpdateInteractiveTrackerFlag turns off heartbeats, keep-alives and relogins.
	 */
	private long m_dwHaveTaskLastTick					= Base.GetTickCount();
	private boolean m_bInteractiveTracker				= true;
	/**
	 * Counts relogin attempts since the last successful login. ReLogin stops sending after 11
	 * attempts, and a successful login reply resets it to 0.
	 */
	private int m_nReLoginNum							= 0;
	
	public CTrackerAgent(){
		m_init = false;
	}
	
	/**
	 * Drops both packet queues when the object is collected. This only takes effect if Init had
	 * set m_init.
	 */
	public void finalize(){
		ReleaseBuffer();
	}
	
	/**
	 * Fetches the four engine singletons and creates a fresh peer id. m_init becomes true only
	 * when all four are present, yet the method returns true in every case, so callers must rely
	 * on later calls being no-ops rather than on this result.
	 */
	public boolean Init(){
		makePeerID();
		//客户端初始化就没办法知道自己的ip所以重置作为ip无效的标志
		Base.HostByteIP[0] = 0;
		Base.HostByteIP[1] = 0;
		Base.HostByteIP[2] = 0;
		Base.HostByteIP[3] = 0;
		
		if(m_taskMgr == null){
			m_taskMgr = Engine.getTaskMgrInstance();
		}

		if(m_NetMgr == null){
			m_NetMgr = Engine.getNetworkMgrInstance();
		}
		
		if(m_tracker == null){
			m_tracker = Engine.getTrackerInstance();
		}
		
		if(m_theUTP == null){
			m_theUTP = Engine.getUTPSocketInstance();
		}
		
		if(m_taskMgr == null || m_NetMgr == null || m_tracker == null || m_theUTP == null){
		}else{
			m_init = true;
		}
		
		return true;
	}
	
	/**
	 * Records the given UTP port as the local port used in the login packet and as
	 * Base.UdplistenPort, then queues a front-rank login when tracker login is enabled.
	 */
	public boolean Init(String filepath,int udplistenPort, int utplistenPort){
		boolean bRet = true;
		if(!m_init){
			bRet = false;
		}else{
			m_uLocalPort = utplistenPort;
			Base.UdplistenPort = utplistenPort;
			if(Base.LogInTracker){
				AsyncLogin(true);
			}
		}
		return bRet;
	}
	
	public boolean Release(){
		boolean bRet = false;
		if(!m_init || !Base.LogInTracker){
			bRet = false;
		}else{
			Logout();
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Sets up ports, then starts an asynchronous resolution of the tracker host. The socket is
	 * only created later in OnDns, so packets queued before then wait in the network manager's
	 * queues.
	 */
	public boolean AsyncInit(){
		boolean bRet = false;
		if(!m_init){
			bRet = false;
		}else{
			Init(Base.TRACKER_SERVER_HOST, 80, Base.TcplistenPort);
			CDnsMgr dns = new CDnsMgr();
			dns.ResolvHost(2, 0, Base.TRACKER_SERVER_HOST, this);
			bRet = true;	
		}
		return bRet;
	}
	
	/**
	 * Called back with the resolved tracker addresses. When the last address equals the one
	 * already stored, the existing socket is kept and nothing else happens. Otherwise the method
	 * stores the new address and its time, builds the tracker endpoint from the first address,
	 * asks the network manager for a UDP socket, and flushes the send queues.
	 */
	public int OnDns(InetAddress[] addrs){
		if(m_init){
			if(Base.openlog)
				QHLogger.info("Tracker OnDns num:" + addrs.length);
			
			if(m_bStop)
				return 0;
			if(addrs.length > 0){
				InetAddress addr = addrs[addrs.length - 1];
				byte[] addr_bytes = addr.getAddress();
				if ((addr_bytes[0] == Base.HostByteIP[0]) && (addr_bytes[1] == Base.HostByteIP[1])
						&& (addr_bytes[2] == Base.HostByteIP[2]) &&(addr_bytes[3] == Base.HostByteIP[3]))
					return 0;
				
				// Storing the address and the resolution time lets QueryResource detect when a
				// re-resolution is over 10 minutes old.
				System.arraycopy(addr_bytes, 0, Base.HostByteIP, 0, 4);
				Base.getLocalHosttime = System.currentTimeMillis();
				m_strHostIp = addrs[0].getHostAddress();
				m_inetSocketAddress = new InetSocketAddress(addrs[0], Base.TRACKER_SERVER_PORT);
				
				if(Base.openlog)
					QHLogger.info("Tracker OnDns :" + m_strHostIp);
				m_localSocketAddress = new InetSocketAddress(addr, Base.UdplistenPort);
				m_socketType = 1;
				m_NetMgr.AsyncCreateUDPTrackerSocket(this);
				// Resends the head of m_BufferSended without backoff and moves one waiting packet
				// if already logged in, so traffic queued before the socket existed starts moving.
				HandleSendMsg(false);
			}
		}
		return 0;
	}
	
	/**
	 * 返回是否取得了数据包
	 */
	public int OnReceive(int nErrorCode) {
		if(!m_init)
			return 0;
		
		if(m_bStop)
			return 0;
		
		// Reads one datagram. A null receive leaves the position at 0, so the method returns 0
		// when nothing was waiting, and -2 when the receive throws.
		byte[] bufs = new byte[2048];
		int len = -2;
		InetSocketAddress remoteSocketAddress = null;
		try {
			DatagramChannel socketChannel = (DatagramChannel) m_socketChannel;
			((Buffer) m_r_buff).clear();
			remoteSocketAddress = (InetSocketAddress) socketChannel.receive(m_r_buff);
			len = m_r_buff.position();
			if (len <= 0)
				return len;
			((Buffer) m_r_buff).flip();
			if(len > bufs.length){
				len = bufs.length;
			}
			m_r_buff.get(bufs, 0, len);
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			if(Base.openlog)
				QHLogger.warning("CHttpSocket Receive error:"+sw.toString());
			len = -2;
		}
		if (len > 0) {
			// The same bytes are read two ways: as the tracker length field and as a 4-byte UTP
			// connection word. A zero word goes to UTP. In that case the first short is also 0, so
			// it cannot equal a positive length, and one datagram is never handled by both paths.
			short packageLen = Base.byteToShort(bufs, 0);
			int sequence_number = Base.byteToInt(bufs, 0);
			if(sequence_number == 0){
				ProcessUtpMsg(bufs, len, remoteSocketAddress);
			}
			// Only datagrams whose self-declared length equals the bytes received are treated as
			// tracker replies. For example, a 16-byte login reply must start with the value 16.
			if (packageLen == len)
				ProcessTrackerMsg(bufs, len, remoteSocketAddress);
		}
		return len;
	}
	
	boolean ProcessUtpMsg(byte[] data, int bytes, InetSocketAddress addr){
		if(!m_init)
			return false;
		return m_theUTP.ProcessMessage(data, bytes, addr);
	}
	
	/**
	 * Starts a fresh DNS resolution through the engine's tracker instance rather than through this
	 * object.
	 */
	public boolean Login(){
		boolean bRet = false;
		if(!m_init){
			bRet = false;
		}else{
			if(Base.openlog)
				QHLogger.info("Tracker Login:");
			m_tracker.AsyncInit();
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * bFront chooses the front rank, which is sent and tracked immediately, over the common rank,
	 * which waits until logged in.
	 */
	public boolean AsyncLogin(boolean bFront){
		boolean bRet = false;
		if(!m_init || !Base.LogInTracker){
			bRet = false;
		}else{
			if(Base.openlog)
				QHLogger.info("Tracker AsyncLogin");
			_packet  pt = GenerateLoginPacket();
			assert(pt != null);
			if(bFront){
				m_NetMgr.AsyncUDPSendMsg(this,pt,_ePacketRank.PACKETRANK_FRONT.ordinal());
			}else{
				m_NetMgr.AsyncUDPSendMsg(this,pt,_ePacketRank.PACKETRANK_COMM.ordinal());
			}
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Sends a 28-byte logout packet directly, bypassing the queues, so it is neither retransmitted
	 * nor matched to a reply. It reuses the current sequence number without advancing it.
	 */
	public boolean Logout(){
		boolean bRet = false;
		if(!m_init || !Base.LogInTracker){
			bRet = false;
		}else{
			if(Base.openlog)
				QHLogger.info("Tracker logout");
			int sequence_number = (int)m_uSequence;
			ByteBuffer byteBuffer = ByteBuffer.allocate(28);
			byteBuffer.putShort((short)28);
			byteBuffer.putShort((short)TRACKER_LOGOUT);
			byteBuffer.putInt(sequence_number);
			byteBuffer.put(Base.peerId);
			SendTrackerData(byteBuffer);
			bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Builds a 56-byte peer query for the given hash (header, 20-byte peer id, 20-byte hash, four
	 * flag bytes and a zero int) and queues it at front rank. The task id is kept on the packet so
	 * the reply can be routed back to the task.
	 */
	public boolean QueryResource(int dwTaskId, byte[] sha1){
		if(!m_init)
			return false;
		boolean bRet = false;
		if(Base.openlog)
			QHLogger.info("Tracker QueryResource :" + Base.Hash2Char(sha1));
		
		if(m_inetSocketAddress != null){
			long nTime = System.currentTimeMillis();
			// Re-resolves the tracker host when the last resolution is more than 10 minutes old,
			// or lies in the future because the wall clock moved backwards. OnDns only rebuilds
			// the socket if the address changed.
			if(Base.getLocalHosttime>nTime || (nTime - Base.getLocalHosttime) > 600000L)
			{
				CDnsMgr dns = new CDnsMgr();
				dns.ResolvHost(2, 0, Base.TRACKER_SERVER_HOST, this);
			}
		}
		
		int sequence_number = (int)m_uSequence;
		ByteBuffer byteBuffer = ByteBuffer.allocate(56);
		byteBuffer.putShort((short)56);
		byteBuffer.putShort((short)TRACKER_GETPEERS_V2);
		byteBuffer.putInt(sequence_number);
		byteBuffer.put(Base.peerId);
		byteBuffer.put(sha1);
		byteBuffer.put((byte)0);
		byteBuffer.put((byte)0);
		byteBuffer.put((byte)1);
		byteBuffer.put((byte)0);
		byteBuffer.putInt(0);		
		
		// Advancing by the packet length keeps this packet's sequence distinct from the next one,
		// which is what ProcessTrackerMsg matches replies on.
		m_uSequence += 56;
		_packet	pt = new _packet();
		pt.packet = byteBuffer.array();
		pt.packet_len = 56;
		pt.dwTaskId = dwTaskId;
		m_NetMgr.AsyncUDPSendMsg(this,pt,_ePacketRank.PACKETRANK_FRONT.ordinal());
		bRet = true;
		
		return bRet; 
	}
	
	/**
	 * Announces a hash with a 48-byte packet at common rank, so it waits in m_BufferSend until
	 * login. It returns false before the socket exists, and the announcement is then not queued at
	 * all.
	 */
	public boolean ShareResource(int dwTaskId, byte[] sha1){
		boolean bRet = false;
		if(!m_init || !Base.LogInTracker) {
			bRet = false;
		}else{
			if(m_socketChannel != null){
				int sequence_number = (int)m_uSequence;
				ByteBuffer byteBuffer = ByteBuffer.allocate(48);
				byteBuffer.putShort((short)48);
				byteBuffer.putShort((short)TRACKER_ADDRESOURCE);
				byteBuffer.putInt(sequence_number);
				byteBuffer.put(Base.peerId);
				byteBuffer.put(sha1);
			
				m_uSequence += 48;
				_packet pt = new _packet();
				pt.packet = byteBuffer.array();
				pt.packet_len = 48;
				pt.dwTaskId = dwTaskId;
				m_NetMgr.AsyncUDPSendMsg(this,pt,_ePacketRank.PACKETRANK_COMM.ordinal());
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * Mirror of ShareResource using the remove-resource command. It has the same 48-byte layout
	 * and the same requirement that the socket already exists.
	 */
	public boolean UnshareResource(int dwTaskId, byte[] sha1){
		boolean bRet = false;
		if(!m_init || !Base.LogInTracker) {
			bRet = false;
		}else{
			if(m_socketChannel != null){
				int sequence_number = (int)m_uSequence;
				ByteBuffer byteBuffer = ByteBuffer.allocate(48);
				byteBuffer.putShort((short)48);
				byteBuffer.putShort((short)TRACKER_DELRESOURCE);
				byteBuffer.putInt(sequence_number);
				byteBuffer.put(Base.peerId);
				byteBuffer.put(sha1);
			
				m_uSequence	+= 48;
				_packet pt = new _packet();
				pt.packet = byteBuffer.array();
				pt.packet_len = 48;
				pt.dwTaskId = dwTaskId;
				m_NetMgr.AsyncUDPSendMsg(this,pt,_ePacketRank.PACKETRANK_COMM.ordinal());
				bRet = true;
			}
		}
		return bRet;
	}
	
	/**
	 * Sends raw bytes to any address through the tracker's UDP channel, independent of the tracker
	 * endpoint. It always returns 0. Failure is reported only through Base.TrackerSendFail.
	 */
	public int SendData(byte[] data, int len, InetSocketAddress addr){
		if(!m_init)
			return 0;
		ByteBuffer buffer = ByteBuffer.allocate(len);
		buffer.put(data,0,len);
		DatagramChannel socketChannel = (DatagramChannel) m_socketChannel;
		try{
			((Buffer) buffer).flip();
			socketChannel.send(buffer, addr);
		}catch(Exception ex){
			if(Base.openlog){
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				QHLogger.severe("p2pClient SendTrackerData exception!" + sw.toString());
			}
			Base.TrackerSendFail = true;
		}
		return 0;
	}
	
	/**
	 * Periodic driver. It refreshes the activity flag and retransmits with backoff first, then
	 * checks the three timers. Each timer is armed only after GenerateLoginPacket has set it to a
	 * non-zero value, so none fires before the first login packet.
	 */
	public int Ontimer(long dwRunTime){
		if(!m_init){

		}else{
			UpdateInteractiveTrackerFlag();
			HandleSendMsg(true);
			// No matched reply for 256 s: the tracker is treated as lost. The method marks the
			// session logged out, restarts the 256 s window, and sends a new login. It re-resolves
			// DNS first when m_dwUdpDnsParseCnt is 0.
			if((Base.GetTickCount() > m_dwServerTime + 256000L)		//256s
					&& m_dwServerTime!=0)
			{
				if(m_dwUdpDnsParseCnt == 0){
					CDnsMgr dns = new CDnsMgr();
					dns.ResolvHost(2, 0, Base.TRACKER_SERVER_HOST, this);
				}
				m_iServerTimeOutCount++;		
				m_bLogined = false;
				m_dwServerTime = Base.GetTickCount();
				ReLogin();
			}
			// Heartbeat every 128 s and firewall keep-alive every 40 s. Both are measured against
			// the caller's dwRunTime, while the stored times come from Base.GetTickCount, so the
			// caller must pass the same clock.
			if(dwRunTime >= m_dwKeepAliveTime + 128000L//128s
					&& m_dwKeepAliveTime != 0 )
			{
				Heart();
				m_dwKeepAliveTime = dwRunTime;
			}
			//防火墙 ，每40s发送一个包																		
			if(dwRunTime >= m_dwFireWallTime + 40000L//40s 
					&& m_dwFireWallTime != 0)
			{				
				KeepFireWallLive();
				m_dwFireWallTime = dwRunTime;
			}
		}
		return 0;
	}
	
	/**
	 * Sends an 8-byte header-only packet, which needs no peer id, to keep the NAT mapping open. It
	 * is sent only when logged in and interactive, and it reuses the current sequence without
	 * advancing it.
	 */
	public void KeepFireWallLive(){
		if(!m_init || !Base.LogInTracker){
			
		}else{
			if(Base.openlog)
				QHLogger.info("Tracker KeepFireWallLive");
			if(!m_bInteractiveTracker)
				return;
			if(m_bLogined){
			}else{
				return;
			}
			
			int sequence_number = (int)m_uSequence;
			ByteBuffer byteBuffer = ByteBuffer.allocate(8);
			byteBuffer.putShort((short)8);
			byteBuffer.putShort((short)TRACKER_PEERMAPOPS);
			byteBuffer.putInt(sequence_number);
			SendTrackerData(byteBuffer);
		}
	}
	
	/**
	 * Needs at least the 8-byte header. It matches the reply to a pending packet by sequence,
	 * records latency and retry count, and removes that packet. Only then does it dispatch by
	 * command id, so handlers can read the task id and m_dwLastPacketTick of this reply.
	 */
	public boolean ProcessTrackerMsg(byte[] data, int bytes, InetSocketAddress addr){
		if (!m_init )
			return false;

		if (bytes < 8)
			return false;
		
		int taskId = -1;
		short cmdId = Base.byteToShort(data, 2);
		int sequence_number = Base.byteToInt(data, 4);
		//回包初始化
		m_dwLastPacketTick = 0;
		m_dwLastPacketRetry = 0;
		m_dwLastPacketTotalTick = 0;
		Iterator<_packet> iterator = m_BufferSended.iterator();
		for(;iterator.hasNext();){
			_packet pt = iterator.next();
			int seq = Base.byteToInt(pt.packet, 4);
			if(sequence_number == seq){
				taskId = pt.dwTaskId;
				m_dwLastPacketRetry = pt.iSendCnt;
				//计算回包延迟
				m_dwLastPacketTick = Base.GetTickCount() - pt.dwKeepAliveTime;
				//计算累计延迟 包括外部断网导致的延迟
				m_dwLastPacketTotalTick = Base.GetTickCount() - pt.dwBeginTime;

				// Any matched reply counts as proof the tracker is alive. It restarts the 256 s
				// timeout in Ontimer and the 40 s firewall timer.
				m_dwServerTime = Base.GetTickCount();
				m_dwFireWallTime = m_dwServerTime;
				if(Base.openlog)
					QHLogger.info("Tracker ProcessTrackerMsg remove sequence:" + seq);
				iterator.remove();
				break;
			}
		}
		switch(cmdId){
			case TRACKER_LOGIN_RESP:
				OnTrackerLogin(data, bytes);
				break;
			case TRACKER_HEART_RESP:
				OnTrackerHeart(data, bytes);
				break;
			case TRACKER_STUNNOTIFY:
				OnTrackerStuntNotify(data, bytes, addr);
				break;
			case TRACKER_ADDRESOURCE_RESP:
				OnTrackerAddShare(taskId, data, bytes);
				break;
			case TRACKER_DELRESOURCE_RESP:
				OnTrackerDelShare(taskId, data, bytes);
				break;
			case TRACKER_GETPEERS_V2_RESP:
				OnTrackerGetPeer(taskId, data, bytes, addr);
				break;
			case TRACKER_STUN2_RESP:
				OnTrackerStunt(data, bytes);
				break;
		}
		return true;
	}
	
	/**
	 * Picks one entry from the list using the WAN address with its last octet masked off, or the
	 * tick count when that is 0. With no entries it returns 0.
	 */
	int ChooseDnsByWanip(Vector<Integer> dns){
		int nServer = 0;
		if(!m_init)
			return nServer;
		int size = dns.size();
		if(size == 0){
			assert(false);
		}else{
			int WanID = Base.WanIP & (0xffffff00);
			if(WanID == 0)
				WanID = (int)Base.GetTickCount();
			// The double modulo keeps the index non-negative for negative values. For example,
			// WanID -256 with 3 entries gives -256 % 3 = -1, then (-1 + 3) % 3 = 2.
			nServer = dns.get(((WanID % size) + size) % size);
		}
		return nServer;
	}

	/**
	 * Completion of an AsyncUDPSendMsg request. The rank chosen by the sender decides whether the
	 * packet goes out now or waits for login.
	 */
	@Override
	public void OnAsyncUdpSend(Object pv, int dwErrIO, int nAsynPacketRank) {
		if(!m_init)
			return;
		_packet pt = (_packet)pv;
		_ePacketRank dwCommand = _ePacketRank.values()[nAsynPacketRank];
		ByteBuffer byteBuffer = ByteBuffer.allocate(pt.packet_len);
		byteBuffer.put(pt.packet, 0, pt.packet_len);
		switch(dwCommand){
		// Front-rank packets are tracked and stamped even when the socket is missing.
		// HandleSendMsg then resends them once the socket exists.
		case PACKETRANK_FRONT:{
				try {
					m_BufferSended.put(pt);
				} catch (InterruptedException e) {
					if(Base.openlog){
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						QHLogger.severe("CTrackerAgent m_BufferSended.put InterruptedException:" + sw.toString());
					}
				}
				pt.dwKeepAliveTime = Base.GetTickCount();
				if(m_socketChannel != null){	
					SendTrackerData(byteBuffer);
					if(Base.openlog)
						QHLogger.info("[Tracker] 重复次数: " + 0 + "时间间隔: " + 0);
					pt.iSendCnt++;
				}
			}
			break;
		// Common-rank packets go out only while logged in. Otherwise they wait in m_BufferSend,
		// where HandleSendMsg either moves them on after login or drops them after 15 minutes.
		case PACKETRANK_COMM:{
				pt.dwKeepAliveTime = Base.GetTickCount();
				if(m_bLogined){
					if(Base.openlog)
						QHLogger.info("[Tracker] 重复次数: " + 0 + "时间间隔: " + 0);
					pt.iSendCnt++;
					try {
						m_BufferSended.put(pt);
					} catch (InterruptedException e) {
						if(Base.openlog){
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							e.printStackTrace(pw);
							QHLogger.severe("CTrackerAgent m_BufferSended.put InterruptedException:" + sw.toString());
						}
					}
					SendTrackerData(byteBuffer);
				}else{
					try {
						m_BufferSend.put(pt);
					} catch (InterruptedException e) {	
						if(Base.openlog){
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							e.printStackTrace(pw);
							QHLogger.severe("CTrackerAgent m_BufferSend.put InterruptedException:" + sw.toString());
						}
					}
				}
			}
			break;
		default:
			assert(false);
			break;
		}		
	}
	
	/**
	 * A successful socket send event triggers another retransmission pass.
	 */
	public int OnSend(int nErrorCode){
		if(!m_init){
			
		}else{
			if(Base.openlog)
				QHLogger.info("Tracker OnSend:");
			if(nErrorCode == 0){
				HandleSendMsg(true);
			}
		}
		return 0;
	}
	
	public void OnClose(int nErrorCode){
		if(!m_init){
			
		}else{
			if(Base.openlog)
				QHLogger.info("Tracker OnClose:");
		}
	}
	
	public enum eTrackerLogin
	{
		eTrackerLoginOk,
		eTrackerLoginAgain,
		eTrackerLoginInvalidID,
		eTrackerLoginRedirect
	};
	
	
	/**
	 * Sends a 36-byte heartbeat (header, peer id and four zero shorts) when logged-in tracking is
	 * active. It skips the send when a heartbeat or login is already at the head of the pending
	 * queue, so they do not stack up.
	 */
	public void Heart(){
		if(!m_init || !Base.LogInTracker)
		{
		}
		else
		{
			if(Base.openlog)
				QHLogger.info("Tracker Heart:");
			
			if(!m_bInteractiveTracker)
				return;
			
			//发heart 的时候判断发送的Buffer 中，第一个包是否为Login或Heart 若否继续，若是为了速度不再发送Heart
			if(m_BufferSended.size() > 0)
			{
				short cmdId = Base.byteToShort(m_BufferSended.getFirst().packet, 2);
				if( cmdId == TRACKER_HEART_V2 || cmdId == TRACKER_LOGIN)
				{
					return;
				}
			}
			
			int sequence_number = (int)m_uSequence;
			short bandwidth = 0;
			ByteBuffer byteBuffer = ByteBuffer.allocate(36);
			byteBuffer.putShort((short)36);
			byteBuffer.putShort((short)TRACKER_HEART_V2);
			byteBuffer.putInt(sequence_number);
			byteBuffer.put(Base.peerId);
			byteBuffer.putShort(bandwidth);
			byteBuffer.putShort((short)0);
			byteBuffer.putShort((short)0);
			byteBuffer.putShort((short)0);
			m_uSequence += 36;
			_packet pt = new _packet();
			pt.packet = byteBuffer.array();
			pt.packet_len = 36;
			pt.dwTaskId = 0;
			pt.dwKeepAliveTime = Base.GetTickCount();
			// Starting the count at 1 makes the next retransmission wait 2 s instead of firing on
			// the next timer tick.
			pt.iSendCnt = 1;
			m_BufferSended.addFirst(pt);
			SendTrackerData(byteBuffer);
		}
		return;
	}
	
	/**
	 * Flips the buffer before sending, so callers must pass a buffer whose position is at the end
	 * of the written bytes. It returns true even when the address is unset or the send throws.
	 */
	boolean SendTrackerData(ByteBuffer byteBuffer){
		if(!m_init)
			return false;
		DatagramChannel socketChannel = (DatagramChannel) m_socketChannel;
		if(socketChannel == null)
			return false;
		try{
			((Buffer) byteBuffer).flip();
			if(m_inetSocketAddress != null)
				socketChannel.send(byteBuffer, m_inetSocketAddress);
		}catch(Exception ex){
			if(Base.openlog){
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				QHLogger.severe("Tracker SendTrackerData exception!" + sw.toString());
			}
		}
		return true;
	}
	
	/**
	 * Works on at most one packet per queue per call. With bTimer it retransmits the head of
	 * m_BufferSended with backoff; without it, it resends the head immediately. When logged in it
	 * moves one waiting packet; when not, it ages out stale packets.
	 */
	public void HandleSendMsg(boolean bTimer){
		if(!m_init || m_socketChannel == null)
			return;
		
		if(m_BufferSended.size() > 0){
			Iterator<_packet> iterator = m_BufferSended.iterator();
			if(iterator.hasNext()){
				_packet pt = iterator.next();
				ByteBuffer byteBuffer = ByteBuffer.allocate(pt.packet_len);
				byteBuffer.put(pt.packet, 0, pt.packet_len);
				if(bTimer){
					//重发间隔按发送次数翻倍，最长64s
					long dwInterval = 0;
					// The wait doubles with each send: 1 send waits 2 s, 3 sends wait 8 s, and 6
					// or more wait 64 s. A packet never sent (count 0) goes out on the first tick.
					if(pt.iSendCnt > 0){
						int iSendCnt = pt.iSendCnt;
						dwInterval = (long)Math.pow(2.0, iSendCnt <= 6 ? iSendCnt : 6) * 1000L;
						if(dwInterval >= 64000L)
							dwInterval = 64000L;
					}
					if(Base.GetTickCount() - pt.dwKeepAliveTime >= dwInterval){
						if(Base.openlog)
							QHLogger.info("[Tracker] 重复次数: " + pt.iSendCnt + " 时间间隔: " + dwInterval);
						pt.dwKeepAliveTime = Base.GetTickCount();
						pt.iSendCnt++;
						SendTrackerData(byteBuffer);
					}
					// After five sends the head is dropped even without a reply, which lets the
					// next pending packet reach the head.
					if(pt.iSendCnt >= 5)
						iterator.remove();
				}else{
					// Immediate resend does not count as an attempt, so the backoff schedule is
					// left unchanged.
					if(Base.openlog)
						QHLogger.info("[Tracker] 重复次数: " + pt.iSendCnt + " 时间间隔: 0");
					SendTrackerData(byteBuffer);
					pt.dwKeepAliveTime = Base.GetTickCount();
				}
			}
		}
		
		// Sends the oldest waiting packet and moves it to the pending queue so its reply can be
		// matched and it can be retransmitted.
		if(m_bLogined && m_BufferSend.size() > 0){
			Iterator<_packet> iterator = m_BufferSend.iterator();
			if(iterator.hasNext()){
				_packet pt = iterator.next();
				ByteBuffer byteBuffer = ByteBuffer.allocate(pt.packet_len);
				byteBuffer.put(pt.packet, 0, pt.packet_len);
				if(Base.openlog)
					QHLogger.info("[Tracker] 重复次数: " + pt.iSendCnt + " 时间间隔: 0");
				SendTrackerData(byteBuffer);
				pt.dwKeepAliveTime = Base.GetTickCount();
				pt.iSendCnt++;
				try {
					m_BufferSended.put(pt);
				} catch (InterruptedException e) {
					if(Base.openlog){
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						QHLogger.severe("CTrackerAgent m_BufferSended.put InterruptedException:" + sw.toString());
					}
				}
				iterator.remove();
			}
		}
		
		// When not logged in, packets older than 15 minutes since creation are dropped, checking
		// only one per queue per call. The head of m_BufferSended is skipped because it is usually
		// the login or heartbeat being retried.
		if(!m_bLogined){
			//未登录时丢弃超过15分钟的包
			if(m_BufferSend.size() > 0){
				Iterator<_packet> iterator = m_BufferSend.iterator();
				if(iterator.hasNext()){
					_packet pt = iterator.next();
					if(Base.GetTickCount() - pt.dwBeginTime >= 900000L)
						iterator.remove();
				}
			}
			if(m_BufferSended.size() >= 2){
				Iterator<_packet> iterator = m_BufferSended.iterator();
				iterator.next();
				if(iterator.hasNext()){
					_packet pt = iterator.next();
					if(Base.GetTickCount() - pt.dwBeginTime >= 900000L){
						if(Base.openlog)
							QHLogger.info("Tracker HandleSendMsg remove");
						iterator.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Expects exactly 16 bytes: the WAN address at offset 8, the WAN port at 12 and the status at
	 * 14. The returned flag is true when the login state changed through success or a peer id
	 * reset.
	 */
	boolean OnTrackerLogin(byte[] data, int bytes){
		boolean btime = false;
		if(!m_init || !Base.LogInTracker)
		{
			btime = false;
		}
		else
		{
			if(Base.openlog)
				QHLogger.info("Tracker OnTrackerLogin:");
			if(bytes != 16)
			{
				if(Base.openlog)
					QHLogger.info("Tracker OnTrackerLogin error:");
			}
			else
			{
				// A signed byte outside the enum range (negative, or 4 and above) is treated as an
				// error instead of indexing past the status list.
				byte cmd = data[14];
				eTrackerLogin[] statuses = eTrackerLogin.values();
				if(cmd < 0 || cmd >= statuses.length)
				{
					m_bLogined = false;
					if(Base.openlog)
						QHLogger.info("login server Err , unknown");
					return btime;
				}
				eTrackerLogin status = statuses[cmd];
				switch (status){
					case eTrackerLoginOk:
					case eTrackerLoginAgain:
						{
							// Only the first success after being logged out records the WAN
							// endpoint and clears the relogin counter. Repeated replies leave them
							// unchanged.
							if(!m_bLogined)
							{
								m_uWanIP = Base.byteToInt(data, 8);
								m_uWanPort = Base.byteToShort(data, 12);
								m_bLogined = true;
								m_nReLoginNum = 0;
								btime = true;
							}
						}
						break;
					case eTrackerLoginInvalidID:
						{
							if(Base.openlog)
								QHLogger.info("PeerId Exist, ReLogin");
							// The tracker rejected the peer id, so a new one is generated before
							// the relogin packet is built and carries the new id.
							makePeerID();
							ReLogin();
							m_bLogined = false;
							btime = true;
						}
						break;
					default:
						{
							m_bLogined = false;
							if(Base.openlog)
								QHLogger.info("login server Err , unknown");
						}
				}
			}
		}
		return btime;
	}
	
		
	/**
	 * Status byte at offset 8: 2 means the tracker dropped the session and a relogin is sent; 0
	 * confirms the session; other values change nothing.
	 */
	boolean OnTrackerHeart(byte[] data, int bytes){
		boolean btime = false;
		if(!m_init || !Base.LogInTracker)
		{
			btime = false;
		}
		else
		{
			if(Base.openlog)
				QHLogger.info("Tracker OnTrackerHeart:");
			Byte ucStatus = data[8];
			if(ucStatus == 2)
			{
				ReLogin();
				m_bLogined = false;
			}
			else if(ucStatus == 0)
			{
				m_bLogined = true;
			}
		}	
		return btime;
	}
	
	boolean OnTrackerStuntNotify(byte[] data, int bytes, InetSocketAddress addr){
		boolean btime = false;
		if(!m_init || !Base.LogInTracker)
		{
			btime = false;
		}
		else
		{
			if(Base.openlog)
				QHLogger.info("Tracker OnTrackerStuntNotify:");
			btime = true;
		}
		return btime;
	}
	
	boolean OnTrackerStunt(byte[] data, int bytes){
		boolean btime = false;
		if(!m_init || !Base.LogInTracker)
		{
			btime = false;
		}
		else
		{
			if(Base.openlog)
				QHLogger.info("Tracker OnTrackerStunt:");
			btime = true;
		}
		return btime;
	}
	
	public boolean IsLogin()
	{
		return m_bLogined;
	}
	
	/**
	 * Ranks are exchanged with the network manager by ordinal, so the order of these constants
	 * must not change.
	 */
	public enum _ePacketRank{
		PACKETRANK_FRONT,
		PACKETRANK_COMM,
		PACKETRANK_DISCONNECT_PEER,
		PACKETRANK_CLOSE,
		PACKETRANK_ASYNPROXYCLOSE
	}
	
	/**
	 * One outgoing tracker datagram plus the bookkeeping for retransmission and latency.
	 */
	public class _packet
	{
        int dwTaskId          = 0;
        /**
         * Time of the latest send. It is used for the backoff wait and the reply latency.
         */
        long dwKeepAliveTime   = 0;
        byte[] packet              = null;
        int packet_len        = 0;
        int iSendCnt          = 0;
        /**
         * Creation time. It is used for the 15-minute drop and the total latency, which includes
         * time spent queued or disconnected.
         */
        long dwBeginTime = Base.GetTickCount();

        _packet() {}
	}
	
	void ReleaseBuffer(){
		if (!m_init)
			return;
		m_BufferSend.clear();
		m_BufferSended.clear();
		return;
	}
	
	/**
	 * Marks the agent non-interactive once more than 10 minutes pass without SetHaveTaskTick.
	 * While non-interactive, Heart, KeepFireWallLive and ReLogin send nothing.
	 */
	public void UpdateInteractiveTrackerFlag()
	{
		if(!m_init || !Base.LogInTracker)
			return;
		
		if(Base.GetTickCount() - m_dwHaveTaskLastTick > 600000L)//10min
		{
			if( m_bInteractiveTracker ) 
			{
				m_bInteractiveTracker = false;
			}
		}
		else
		{

			m_bInteractiveTracker = true;
		}
		return;
	}
	
	void SetHaveTaskTick(long dwTick){
		if(!m_init)
			return ;
		m_dwHaveTaskLastTick = dwTick;
	}
	
	/**
	 * Hands a peer-list reply of at least 44 bytes to the task manager for the task that sent the
	 * query. The call passes the tracker's stored address, the reply's source port and the
	 * round-trip time already measured in ProcessTrackerMsg.
	 */
	boolean OnTrackerGetPeer(int dwTaskId,byte[] szBuffer,int dwBytes,InetSocketAddress addr){
		if(!m_init)
			return false;
		if(Base.openlog)
			QHLogger.info("Tracker OnTrackerGetPeer");
		if(dwBytes < 44)
			return false;
		
		int dwIP = Base.ipToInt(m_inetSocketAddress.getAddress().getHostAddress());
		int wPort = addr.getPort();
		//纪录这次peer返回时间
		m_taskMgr.NotifyP2PPeers(dwTaskId,dwIP,wPort,(int)m_dwLastPacketTick,dwBytes,szBuffer);
		return false;
	}
	
	/**
	 * Pushes a new login packet to the front of the pending queue and sends it at once. Because
	 * its send count stays 0, the next timer pass resends it and starts the backoff. Attempts stop
	 * after 11 calls until a successful login resets the counter.
	 */
	public void ReLogin()
	{		
		if(!m_init || !Base.LogInTracker)
		{
		}
		else
		{
			if(Base.openlog)
				QHLogger.info("Tracker ReLogin:");

			if(Math.abs(m_nReLoginNum) > 10)
			{
				return;
			}
			m_nReLoginNum++;
			if(m_bInteractiveTracker)
			{
                if(m_BufferSended.size() > 0)
                {
                    short cmdId = Base.byteToShort(m_BufferSended.getFirst().packet, 2);
                    if(cmdId == TRACKER_LOGIN)
                    {
                    }
                }
				_packet pt = GenerateLoginPacket();
				assert(pt!=null);
				pt.dwKeepAliveTime = Base.GetTickCount();
				m_BufferSended.addFirst(pt);
				ByteBuffer byteBuffer = ByteBuffer.allocate(pt.packet_len);
				byteBuffer.put(pt.packet,0,pt.packet_len);
				SendTrackerData(byteBuffer);
			}
				
		}
		return ;
	}
	
	/**
	 * Builds a 44-byte login packet: header, peer id, local address and port, NAT type, protocol
	 * byte, padding, and zero relay address and port. It returns null when login is disabled.
	 */
	_packet GenerateLoginPacket(){		
		if(!m_init || !Base.LogInTracker)
		{
			return null;
		}
		// Creating a login arms all three Ontimer timers from now, so heartbeats, keep-alives and
		// timeout detection start counting from the login.
		m_dwKeepAliveTime = Base.GetTickCount();		
		m_dwServerTime = m_dwKeepAliveTime;		
		m_dwFireWallTime = m_dwKeepAliveTime;		

		int sequence_number = (int)m_uSequence;
		int ip = Base.bytesToInt(Base.HostByteIP);
		short nPort = (short)m_uLocalPort;
		byte NATtype = (byte)Base.NATtype;
		byte protocol = 0;
		int dwStunIp = 0;
		short dwUdpProxyPort = 0;
		ByteBuffer byteBuffer = ByteBuffer.allocate(44);
		byteBuffer.putShort((short)44);
		byteBuffer.putShort((short)TRACKER_LOGIN);
		byteBuffer.putInt(sequence_number);
		byteBuffer.put(Base.peerId);
		byteBuffer.putInt(ip);
		byteBuffer.putShort(nPort);
		byteBuffer.put(NATtype);
		byteBuffer.put(protocol);
		byteBuffer.putShort((short)0);
		byteBuffer.putInt(dwStunIp);
		byteBuffer.putShort(dwUdpProxyPort);
		m_uSequence	+= 44;
		_packet pt = new _packet();
		pt.packet = byteBuffer.array();
		pt.packet_len = 44;
		return pt;
	}
	
	//随机生成peerID
	void makePeerID(){
		// The 20-byte peer id is a fixed 4-byte prefix, the tick count, and three random values
		// below one billion, all written with Base.toByteArrayL.
		Base.toByteArrayL(Base.peerId, 0, 0x51303633);
		// Negative tick values are passed through Math.abs before being stored.
		int dwPeerID = (int) Base.GetTickCount();

	    // 防止负溢出
		if (dwPeerID < 0)
		{
	        dwPeerID = Math.abs(dwPeerID);
	    }

	    Base.toByteArrayL(Base.peerId, 4, dwPeerID);

	    int dwEGNC = (int) (Math.random() * 1000.0 * 1000.0 * 1000.0);    
	    Base.toByteArrayL(Base.peerId, 8, dwEGNC);

	    dwEGNC = (int) (Math.random() * 1000.0 * 1000.0 * 1000.0);
	    Base.toByteArrayL(Base.peerId, 12, dwEGNC);

	    dwEGNC = (int) (Math.random() * 1000.0 * 1000.0 * 1000.0);
	    Base.toByteArrayL(Base.peerId, 16, dwEGNC);
	}
	
	boolean OnTrackerDelShare(int dwTaskId, byte[] data, int bytes){
		if(!m_init || !Base.LogInTracker)
			return false;
		return false;
	}
	
	boolean OnTrackerAddShare(int dwTaskId, byte[] data, int bytes){
		if(!m_init || !Base.LogInTracker)
			return false;
		return false;
	}
	
	String GetUDPServerIP() 			{ return (!m_init ? null  : m_inetSocketAddress.getAddress().getHostAddress()); }
	int GetUDPServerPort() 			{ return (!m_init ? 0  : m_inetSocketAddress.getPort()); }
	InetSocketAddress	GetTrackerAddress() { return (!m_init ? null  : m_inetSocketAddress); }
	/**
	 * Reserves num sequence values and returns the counter after the addition.
	 */
	long	GetSequenceAndAdd(int ipType,int num){m_uSequence += (long)num; return m_uSequence;}
	/**
	 * Command ids. Several reply ids equal their request ids, which is why ProcessTrackerMsg can
	 * switch on the id found in the reply header.
	 */
	public static final short TRACKER_LOGIN = 0x0301;
	public static final short TRACKER_LOGOUT = 0x0302;
	public static final short TRACKER_HEART = 0x0303;
	public static final short TRACKER_HEART_V2 = 0x0340;
	public static final short TRACKER_STUN = 0x0311;
	public static final short TRACKER_STUN_RESP = 0x0311;
	public static final short TRACKER_STUNNOTIFY = 0x0312;
	public static final short TRACKER_STUN2 = 0x0360;
	public static final short TRACKER_STUN2_RESP = 0x0360;
	public static final short TRACKER_PEERMAPOPS = 0x0330;
	public static final short TRACKER_ADDRESOURCE = 0x0304;
	public static final short TRACKER_DELRESOURCE = 0x0305;
	public static final short TRACKER_GETPEERS = 0x0306;
	public static final short TRACKER_GETPEERS_V2 = 0x0350;
	public static final short TRACKER_GETFILESUSERS = 0x0307;
	public static final short TRACKER_LOGIN_RESP = 0x0301;
	public static final short TRACKER_HEART_RESP = 0x0303;
	public static final short TRACKER_ADDRESOURCE_RESP = 0x0304;
	public static final short TRACKER_DELRESOURCE_RESP = 0x0305;
	public static final short TRACKER_GETPEERS_RESP = 0x0306;
	public static final short TRACKER_GETPEERS_V2_RESP = 0x0350;
	public static final short TRACKER_GETFILESUSERS_RESP = 0x0307;
	public static final short TRACKER_AGENT_GETPEERS = 0x0326;
	
}
