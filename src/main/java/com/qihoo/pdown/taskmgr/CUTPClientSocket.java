/*
 * Implements one reliable, congestion-controlled connection carried in UDP datagrams for a
 * peer-to-peer client. Outgoing bytes go through a round trip: SendPacket queues them with the
 * network manager, and OnAsyncUdpSendTo splits them into sequenced packets in outbuf and flushes
 * as much as the window and send quota allow. Incoming datagrams enter ProcessUtpMessage. It
 * releases acknowledged packets, adapts the window, and either delivers in-order payload to
 * on_data or parks it in inbuf. on_data then frames the bytes into handshake and length-prefixed
 * messages for the CP2PClient. Ontimer must be called periodically with the current tick to drive
 * retransmission, delayed acks, keep-alives and connection retries; Base.utp_current_ms is a
 * shared clock that several entry points refresh first.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;

import java.net.InetSocketAddress;
import java.util.LinkedList;

/**
 * Most methods return a default value and do nothing unless the constructor obtained all four
 * engine singletons and set m_init.
 */
public class CUTPClientSocket extends CAsyncSocketEx {
	// ACKNOWLEDGEMENT number mask, 16bit
	public static final int ACK_NR_MASK = 0xFFFF;
	public static final int DELAY_BASE_HISTORY = 13;
	public static final int ERR_UTPPEER_BASE = 60000;
	public static final int ERR_UTPPEER_CONNECT_TIMEOUT = 60002;
	public static final int ERR_UTPPEER_INVALID_EXTENT = 60003;
	public static final int ERR_UTPPEER_INVALID_PEER = 60004;
	public static final int ERR_UTPPEER_REFUSE = 60006;
	public static final int ERR_UTPPEER_RESET = 60005;
	public static final int ERR_UTPPEER_TIMEOUT = 60007;
	public static final int ERR_UTPPEER_TRAVERSAL_TIMEOUT = 60001;
	public static final int ETHERNET_MTU = 1500;
	public static final int F_GOT_FIN = 16;
	public static final int F_TIMEOUT = 32;
	public static final int GRE_HEADER_SIZE = 24;
	public static final int IPV4_HEADER_SIZE = 20;
	public static final int IPV6_HEADER_SIZE = 40;
	public static final int MAX_WINDOW_DECAY = 100;
	//包最小字节数
	public static final int MIN_PACKET_SIZE = 150;
	public static final int MIN_WINDOW_SIZE = 10;
	public static final int MPPE_HEADER_SIZE = 2;
	// outbuf 上限
	public static final int OUTGOING_BUFFER_MAX_SIZE = 511;
	public static final int PACKET_SIZE = 300;
	public static final int PPPOE_HEADER_SIZE = 8;
	// reorder_buffer 上限
	public static final int REORDER_BUFFER_MAX_SIZE = 511;
	public static final int REORDER_BUFFER_SIZE = 32;
	// SEQUENCE number mask, 16bit
	public static final int SEQ_NR_MASK = 0xFFFF;
	public static final int TEREDO_MTU = 1280;
	public static final int UDP_HEADER_SIZE = 8;
	public static final int UDP_IPV4_MTU = 1438;
	public static final int UTPCWNDPERRTT = 3000;
	public static final int UTPDELAYACK_BYTES = 4100;
	public static final int UTPDELAYACK_TICK = 5;
	/**
	 * update_window grows the window while the measured delay stays below this target and shrinks
	 * it when the delay is above it.
	 */
	public static final int UTPDELAY_TARGET = 100 * 1000;
	public static final int UTPDUPLICATE_ACK = 3;
	public static final int UTPENABLE_CRC = 1;
	public static final int UTPENABLE_DOWN = 1;
	public static final int UTPENABLE_NAT0 = 0;
	public static final int UTPENABLE_UP = 1;
	public static final int UTPFASTRESEND = 4;
	public static final int UTPKEEPALIVE = 30000;
	public static final int UTPMINRTO = 500;
	/**
	 * After the retransmit timeout reaches 4000 ms, handle_rto grows it by this amount instead of
	 * doubling it.
	 */
	public static final int UTPRESEND_BASE = 2000;
	/**
	 * handle_rto gives up and disconnects once the next backed-off timeout would reach this value.
	 */
	public static final int UTPTIMEOUT = 30000;
	public static final int UTPTRAVERSAL = 3;
	public static final int UTPTRAVERSAL_BASE = 2500;
	/**
	 * send_quota is stored as bytes times this factor, so send_quota / UTPWINDOW_FACTOR is the
	 * number of bytes that may still be sent.
	 */
	public static final int UTPWINDOW_FACTOR = 100;
	public static final int _CONTEXT_DATA_ = 0;
	/**
	 * Context tags passed to AsyncUDPSendMsgTo and handed back in OnAsyncUdpSendTo, so the
	 * callback can tell outgoing data from queued requests.
	 */
	public static final int _CONTEXT_REQUEST_ = 4;
	public static final int _P2P_MAX_BUFFER_LENGTH_ = 2048 * 1024;
	// P2P 协议信息
	public static final int _P2P_NEGOTIATE_PATTERN_ = 19;
	/**
	 * Initial size of the receive buffer; on_data doubles it as needed while it is below
	 * _P2P_MAX_BUFFER_LENGTH_.
	 */
	public static final int _P2P_RECEIVE_BUFFER_LENGTH_ = 32 * 1024;
	public static final int _UTP_DEFAULT_BUFFER_ = 3670016;
	public static final int _UTP_DEFAULT_CONTROL_TARGET = 100 * 1000;
	public static final int _UTP_DEFAULT_FAST_RESEND_PACKET = 4;
	public static final int _UTP_DEFAULT_MIN_RTO = 500;
	public static final int _UTP_DEFAULT_RETRANS_TIMEOUT = 1500;
	public static final int _UTP_DEFAULT_RTO = 3000;
	public static final int _UTP_DEFAULT_RTT_VAR = 800;
	public static final int _UTP_DEFAULT_TIMEOUT = 30000;
	public static final int _UTP_DEFAULT_TRAVERSAL = 0x06;
	//////////////////协议版本////////////////////////////////////////////////////
	public static final int _UTP_DEFAULT_VER = 1;
	public static final int _UTP_DEFAULT_ZEROWIN_TIMEOUT = 15000;//0窗口探测时间
	//////////////////协议头flag定义///////////////////////////////////////////////////////////////////
	public static final int _UTP_EXT_FLAG_EXTENT = 0x02;
	public static final int _UTP_EXT_FLAG_INFOHASH = 0x03;
	public static final int _UTP_EXT_FLAG_SELACK = 0x01;
	public static final int _UTP_HEADER_FLAG_ = 0x00;
	int idx;
	boolean m_bDelayConnect;
	byte[] m_infohash = new byte[20];
	byte[] m_peerid = new byte[20];
	/**
	 * Allocated lazily by on_data; it holds received bytes that ProcessMessage has not yet
	 * consumed.
	 */
	byte[] m_szReceiveBuffer = null;
	/**
	 * Samples round-trip times from reply_ack; update_send_quota divides by its delay_base,
	 * falling back to 50 ms when no base exists yet.
	 */
	DelayHist rtt_hist = new DelayHist();
	/**
	 * our_hist holds the delays the peer echoes back to us, and their_hist holds the delays we
	 * measure on the peer's packets.
	 */
	DelayHist our_hist = new DelayHist();
	DelayHist their_hist = new DelayHist();
	byte[] extensions = new byte[8];
	private CTrackerAgent tracker = Engine.getTrackerInstance();
	private CAsyncNetwork netMgr = Engine.getNetworkMgrInstance();
	private CUTPSocket theUTP = Engine.getUTPSocketInstance();
	private TaskMgr taskMgr = Engine.getTaskMgrInstance();
	/**
	 * Out-of-order payloads keyed by sequence number, each stored as a 4-byte length followed by
	 * the payload bytes.
	 */
	packet_array inbuf = new packet_array();
	/**
	 * Unacknowledged outgoing utp_packet objects keyed by sequence number; the window is the
	 * cur_window_packets entries ending at seq_nr - 1.
	 */
	packet_array outbuf = new packet_array();
	//本地请求队列
	LinkedList<request> m_listRequest = new LinkedList<request>();
	//tracker请求序列
	LinkedList<Integer> m_TrackerSequence = new LinkedList<Integer>();
	private boolean m_init = false;
	/**
	 * Number of packets currently parked in inbuf; while it is non-zero, acks carry a
	 * selective-ack bitmap.
	 */
	short reorder_count = 0;
	/**
	 * Set by selective_ack to the number of in-window bitmap positions it walked; fast resends are
	 * allowed only while this is below UTPDUPLICATE_ACK.
	 */
	byte duplicate_ack = 0;
	/**
	 * Payload bytes received since the last ack; an ack is forced once this exceeds
	 * UTPDELAYACK_BYTES.
	 */
	int bytes_since_ack = 0;
	/**
	 * rtt, rto and rtt_var are in milliseconds and are updated by reply_ack from packets that were
	 * sent only once.
	 */
	long rtt;
	long rto;
	long rtt_var;
	/**
	 * Next sequence number to assign. Being a short, it wraps, so distances are taken through
	 * LOWORD.
	 */
	short seq_nr;
	/**
	 * Sequence number of the last packet received in order; acks and outgoing headers carry it.
	 */
	short ack_nr;
	/**
	 * The window last advertised by the peer. A zero value halts sending until Ontimer passes
	 * zerowindow_time and allows one PACKET_SIZE.
	 */
	int max_window_user;
	/**
	 * Deadline for the next delayed ack. clear_ack_timer pushes it 0x70000000 ms ahead, so no ack
	 * is due until new data shortens it.
	 */
	long ack_time;
	long last_sent_packet;
	long last_rwin_decay;
	long last_send_quota;
	/**
	 * Byte allowance scaled by UTPWINDOW_FACTOR; it is refilled over time by update_send_quota and
	 * charged by send_packet.
	 */
	int send_quota;
	/**
	 * Number of outbuf slots between the oldest unacknowledged packet and seq_nr.
	 */
	short cur_window_packets;
	short fast_resend_seq_nr;
	short mtu;
	int packet_size;
	boolean m_bDelayPassiveConnect;
	byte flag;
	short eof_pkt;
	short timeout_seq_nr;
	int reply_micro;
	int last_rcv_win;
	short conn_id_send;
	short conn_id_recv;
	short conn_seed;
	long passive_request_timeout;
	long passive_request_count;
	long zerowindow_time;
	long retransmit_timeout;
	long rto_timeout;
	/**
	 * Congestion window in bytes, adjusted by update_window, try_decay_win and handle_rto.
	 */
	int max_window;
	CONN_STATE state;
	int opt_rcvbuf;
	int opt_sndbuf;
	long m_SendBytes;
	long m_RecvBytes;
	long m_DupRecvBytes;
	long m_DupResendBytes;
	long m_DupFastResendBytes;
	/**
	 * Payload bytes currently counted as in flight; resends marked need_resend are removed from it
	 * until they are sent again.
	 */
	int cur_window;
	long last_maxed_out_window;
	long tryaccept_state;
	CP2PClient m_pClient;
	InetSocketAddress m_sockAddr;
	boolean m_bConnectPending;
	boolean m_bSpeedControl;
	boolean m_bIncomingSocket;
	int m_nReceiveBufLen;
	int m_nLastReceivePos;
	boolean m_bNegotiated;
	boolean m_bPassive;
	long m_DelayPassiveTimer;
	int m_nNatType;

	//构造函数，初始化所有数据
	public CUTPClientSocket(CP2PClient pClient) {
		// Sets protocol defaults. The RTO starts at 3000 ms and the window at one packet, and the
		// ack deadline starts at the same far-off value clear_ack_timer uses.
		our_hist.clear();
		their_hist.clear();
		rtt = 0;
		rto = _UTP_DEFAULT_RTO;
		rtt_var = _UTP_DEFAULT_RTT_VAR;
		seq_nr = 1;
		ack_nr = 0;
		max_window_user = 300 * 255;
		ack_time = Base.utp_current_ms + 0x70000000;
		last_sent_packet = Base.utp_current_ms;
		last_rwin_decay = Base.utp_current_ms - 100;
		last_send_quota = Base.utp_current_ms;
		send_quota = PACKET_SIZE * 100;
		cur_window_packets = 0;
		
		fast_resend_seq_nr = seq_nr;
		mtu = UDP_IPV4_MTU;
		// Usable payload per datagram: the MTU minus the fixed header length.
		packet_size = mtu - utp_header.Len();
		m_bDelayPassiveConnect = false;
		flag = 0;
		eof_pkt = 0;
		timeout_seq_nr = 0;
		reply_micro = 0;
		for (int i = 0; i < extensions.length; i++)
			extensions[i] = 0;
		last_rcv_win = 0;
		conn_id_send = 0;
		conn_id_recv = 0;
		conn_seed = 0;
		last_send_quota = 0;
		passive_request_timeout = 0;
		passive_request_count = 0;
		zerowindow_time = _UTP_DEFAULT_RETRANS_TIMEOUT;
		retransmit_timeout = _UTP_DEFAULT_RETRANS_TIMEOUT;
		rto_timeout = Base.utp_current_ms + retransmit_timeout;
		max_window = packet_size;
		state = CONN_STATE.CS_IDLE;
		opt_rcvbuf = _UTP_DEFAULT_BUFFER_;
		opt_sndbuf = _UTP_DEFAULT_BUFFER_;
		m_SendBytes = 0;
		m_RecvBytes = 0;
		m_DupRecvBytes = 0;
		m_DupResendBytes = 0;
		m_DupFastResendBytes = 0;
		cur_window = 0;
		last_maxed_out_window = 0;
		tryaccept_state = 0;
		m_pClient = pClient;
		m_sockAddr = new InetSocketAddress(Base.IPStringtoInetAddress("0.0.0.0"), 80);

		for (int i = 0; i < m_infohash.length; i++) {
			m_infohash[i] = 0;
		}
		for (int i = 0; i < m_peerid.length; i++)
			m_peerid[i] = 0;

		m_bConnectPending = false;
		m_bSpeedControl = false;
		m_bIncomingSocket = false;
		m_szReceiveBuffer = null;
		m_nReceiveBufLen = 0;
		m_nLastReceivePos = 0;
		m_bNegotiated = false;
		m_bPassive = false;
		m_DelayPassiveTimer = 0;

		// An outgoing socket takes NAT type, infohash and peer id from its client. An incoming
		// socket has no client and learns them from the peer's SYN.
		if (m_pClient != null) {
			m_nNatType = m_pClient.GetNATType();
			m_pClient.GetInfohash(m_infohash);
			m_pClient.GetPeerID(m_peerid);
		} else
			m_nNatType = BigNatType.NatTypeUnknown.ordinal();
		if (tracker == null)
			tracker = Engine.getTrackerInstance();
		if (netMgr == null)
			netMgr = Engine.getNetworkMgrInstance();
		if (theUTP == null)
			theUTP = Engine.getUTPSocketInstance();
		if (taskMgr == null)
			taskMgr = Engine.getTaskMgrInstance();
		// If any singleton is missing, m_init stays false and the socket stays inert.
		if (tracker == null || netMgr == null || theUTP == null
				|| taskMgr == null)
			return;
		m_init = true;
	}
	//连接
	@Override
	boolean TryConnect(InetSocketAddress inetSockAddr, boolean bDelay) {
		// Starts an outgoing connection: picks connection ids, then asks the network manager to
		// create and connect a UDP socket; its OnAsyncConnect callback continues with
		// TryUtpConnect.
		if (!m_init)
			return false;
		m_sockAddr = inetSockAddr;

		Base.utp_current_ms = (long) Base.GetTickCount() & 0xffffffff;
		retransmit_timeout = _UTP_DEFAULT_RETRANS_TIMEOUT;
		rto_timeout = Base.utp_current_ms + retransmit_timeout;
		// The SYN carries conn_id_recv as its id; the accepting side in ProcessUtpMessage sends on
		// that id and receives on id + 1, mirroring the ids set here.
		conn_seed = (short) ((short) (int) (Math.random() * 1000.0 * 1000.0 * 1000.0) & 0x2fff);

		conn_id_recv = conn_seed;
		conn_id_send = (short) (conn_seed + 1);
		seq_nr = 1;
		// The window advertised in the SYN is captured here, before any data exists.
		last_rcv_win = get_rcv_window();

		m_inetSocketAddress = m_sockAddr;
		netMgr.AsyncCreateUDPSocket(this);
		netMgr.AsyncConnect(this);

		return true;
	}

	/**
	 * Prepares an accepted socket: registers it with the UTP dispatcher at once and stamps
	 * tryaccept_state, so Ontimer drops it after 60 s if no handshake creates a client.
	 */
	boolean TryAccept(InetSocketAddress inetSockAddr) {
		if (!m_init)
			return false;

		if (Base.openlog)
			QHLogger.info("UTP TryAccept" + ":ip:"
					+ inetSockAddr.getAddress().getHostAddress() + " port:"
					+ inetSockAddr.getPort());

		m_bIncomingSocket = true;
		m_sockAddr = inetSockAddr;
		m_inetSocketAddress = m_sockAddr;
		netMgr.AsyncCreateUDPSocket(this);
		netMgr.AsyncConnect(this);

		theUTP.AddSocket(this);
		tryaccept_state = Base.GetTickCount();
		return true;
	}

	/**
	 * After the UDP socket is connected, the socket is registered to receive datagrams before the
	 * connect attempt starts.
	 */
	@Override
	public void OnAsyncConnect(InetSocketAddress socketAddr) {
		if (m_init) {
			theUTP.AddSocket(this);
			TryUtpConnect();
		}
	}
	//连接
	void TryUtpConnect() {
		if (!m_init)
			return;
		if (Base.openlog)
			QHLogger.info("UTP TryUtpConnect "
					+ ""
					+ m_inetSocketAddress.getAddress().getHostAddress()
					+ ":"
					+ m_inetSocketAddress.getPort()
					+ " NAT:" + m_nNatType);
		// Reset so that each attempt decides the delayed passive request anew; a 5000 ms delay is
		// armed only in the branches that set it.
		m_bDelayPassiveConnect = false;
		if (BigNatType.NatTypeOpen.ordinal() == m_nNatType) {
			send_utp_connect();
			m_bDelayPassiveConnect = true;
			m_DelayPassiveTimer = Base.utp_current_ms + 5000;
		} else if (!tracker.IsLogin()
				&& BigNatType.NatTypeConeNat.ordinal() == m_nNatType) {
			m_bDelayPassiveConnect = true;
			m_DelayPassiveTimer = Base.utp_current_ms + 5000;
			send_utp_connect();
		} else if (!tracker.IsLogin()) {
			m_bConnectPending = true;
			return;
		} else if (m_nNatType == BigNatType.NatTypeSymNat.ordinal()
				|| m_nNatType == BigNatType.NatTypeSymFirewall.ordinal()) {
			send_passive_request();
		} else if (Base.NATtype == BigNatType.NatTypePortRestrictedNat
				.ordinal()
				|| (Base.NATtype == BigNatType.NatTypeRestrictedNat.ordinal() && m_nNatType != BigNatType.NatTypeConeNat
						.ordinal())) {
			send_passive_request();
			send_utp_connect();
		} else if ((m_nNatType == BigNatType.NatTypePortRestrictedNat.ordinal()
				|| m_nNatType == BigNatType.NatTypeRestrictedNat.ordinal())
				&& Base.NATtype == BigNatType.NatTypeConeNat.ordinal()) {
			send_passive_request();
			send_utp_connect();
		} else if (BigNatType.NatTypeSymNat.ordinal() <= m_nNatType
				&& BigNatType.NatTypeRestrictedNat.ordinal() == Base.NATtype) {
			send_passive_request();
		} else {
			// Fallback case: send the SYN, and also schedule a passive request in 5 s unless the
			// local side is symmetric NAT or symmetric firewall.
			if (Base.NATtype != BigNatType.NatTypeSymNat.ordinal()
					&& Base.NATtype != BigNatType.NatTypeSymFirewall.ordinal()) {
				m_bDelayPassiveConnect = true;
				m_DelayPassiveTimer = Base.utp_current_ms + 5000;
			}
			send_utp_connect();
		}
	}
	//关闭SOCKET
	@Override
	boolean CloseSocket(boolean bSendRST) {
		// bSendRST is not consulted; the network manager closes the socket, and its OnClose
		// callback sends FIN and reset when needed.
		if (!m_init)
			return false;
		netMgr.AsyncCloseUTPSocket(this);
		return true;
	}
	//UDP数据发送每包不可以超过NETWORK限制
	@Override
	boolean SendPacket(byte[] byPacket, int nByteToSend) {
		if (!m_init)
			return false;
		// The bytes are copied so the caller may reuse its buffer while the send is queued; they
		// come back through OnAsyncUdpSendTo with _CONTEXT_DATA_.
		byte[] byPacket_Copy = new byte[nByteToSend];
		System.arraycopy(byPacket, 0, byPacket_Copy, 0, nByteToSend);
		netMgr.AsyncUDPSendMsgTo(this, byPacket_Copy, _CONTEXT_DATA_);
		return true;
	}
	
	/**
	 * Serializes the request and routes it through the same async queue; OnAsyncUdpSendTo rebuilds
	 * it and appends it to m_listRequest.
	 */
	@Override
	boolean QueueRemoteRequest(request reqData) {
		if (!m_init)
			return false;

		if (Base.openlog)
			QHLogger.info("UTP QueueRemoteRequest" + ":ip:"
					+ m_inetSocketAddress.getAddress().getHostAddress()
					+ " port:" + m_inetSocketAddress.getPort());

		byte [] buffer = reqData.ToByteArr();
		netMgr.AsyncUDPSendMsgTo(this, buffer, _CONTEXT_REQUEST_);
		
		return true;
	}

	//无加密
	@Override
	void EnableEncryption(boolean bEnable) {
		if (!m_init)
			return;
	}
	//最后有效时间
	@Override
	int GetLastActiveTick() {
		if (!m_init)
			return 0;
		return 0;
	}

	@Override
	long GetSendBytes() {
		if (!m_init)
			return 0;
		return m_SendBytes;
	}

	@Override
	long GetRecvBytes() {
		if (!m_init)
			return 0;
		return m_RecvBytes;
	}
	
	//m_bIncomingSocket socket模式
	@Override
	boolean IsIncomingSocket() {
		if (!m_init)
			return false;
		return m_bIncomingSocket;
	}
	//回调
	@Override
	void OnAsyncUdpSendTo(Object lpData, int nErrorCode, int nContext) {
		if(!m_init)
			return ;
		
		byte []szBuffer = (byte [])lpData;
		// Refreshes the shared clock before quota and timer arithmetic.
		Base.utp_current_ms = Base.GetTickCount();
		if(_CONTEXT_DATA_ == nContext)
		{
			// Data context: refill the quota, split the bytes into packets in outbuf, then send
			// whatever the window and quota allow now; the rest waits for acks or Ontimer.
			update_send_quota();
			push_write_buffer(szBuffer,szBuffer.length);
			flush_packet();
		}
		else if(_CONTEXT_REQUEST_ == nContext)
		{
			// Buffers shorter than a serialized request are dropped silently.
			if(szBuffer.length >= request.Len())
			{
				request req = new request();
				req.InitData(szBuffer);
				m_listRequest.addLast(req);
			}
		}
	}

	/**
	 * Refuse and reset close immediately with CS_RESET and no FIN. Any other reason sends a FIN
	 * and moves to CS_FIN_SENT, but only from states between CS_IDLE and CS_FIN_SENT. Both paths
	 * return the client's OnDisconnected result, and every other case returns false.
	 */
	boolean Disconnect(int nReason) {
		if (!m_init)
			return false;

		if (nReason == ERR_UTPPEER_REFUSE || nReason == ERR_UTPPEER_RESET) {
			netMgr.AsyncCloseUTPSocket(this);
			SetSocketState(CONN_STATE.CS_RESET);
			if (m_pClient != null)
				return m_pClient.OnDisconnected(nReason, 0);

		} else if (state.ordinal() >= CONN_STATE.CS_IDLE.ordinal()
				&& state.ordinal() < CONN_STATE.CS_FIN_SENT.ordinal()) {
			send_utp_close();
			SetSocketState(CONN_STATE.CS_FIN_SENT);
			netMgr.AsyncCloseUTPSocket(this);
			if (m_pClient != null)
				return m_pClient.OnDisconnected(nReason, 0);

		}
		return false;
	}

	/**
	 * Periodic driver. It refills the quota and flushes first, then handles pending connects, the
	 * delayed passive request, and idle or closing states. In a live state it next serves a
	 * request, handles zero-window and RTO timeouts, sends delayed acks and keep-alives, and
	 * finally caps the quota.
	 */
	@Override
	public int Ontimer(long nCurTickCount) {
		if (!m_init)
			return 0;

		Base.utp_current_ms = nCurTickCount;
		// An accepted socket that never got a client through a handshake is dropped after 60000 ms
		// with code 60005.
		if (m_pClient == null && tryaccept_state > 0
				&& Base.utp_current_ms - tryaccept_state > 60000) {
			Disconnect(60005);
			return 0;
		}

		update_send_quota();
		flush_packet();

		if (m_bConnectPending && tracker.IsLogin()) {
			m_bConnectPending = false;
			TryUtpConnect();
		}
		// The delayed passive request fires only once; both fields are cleared before sending.
		if (m_bDelayPassiveConnect && m_DelayPassiveTimer != 0
				&& Base.utp_current_ms > m_DelayPassiveTimer) {
			m_bDelayPassiveConnect = false;
			m_DelayPassiveTimer = 0;
			send_passive_request();
		}
		if (state == CONN_STATE.CS_IDLE) {

			// While still idle, passive requests are retried when their timeout passes, and the
			// connection fails once the count exceeds UTPTRAVERSAL.
			if (passive_request_timeout > 0
					&& Base.utp_current_ms > passive_request_timeout) {
				if (passive_request_count > UTPTRAVERSAL) {
					Disconnect(ERR_UTPPEER_TRAVERSAL_TIMEOUT);
					return 0;
				}
				send_passive_request();
			}
			return 0;
		} else if (state == CONN_STATE.CS_GOT_FIN
				|| state == CONN_STATE.CS_DESTROY_DELAY) {
			// After a FIN was received or destruction was delayed, the socket waits until
			// rto_timeout passes. The state is saved first because Disconnect may overwrite it.
			if (Base.utp_current_ms - rto_timeout >= 0) {

				CONN_STATE state2 = state;
				Disconnect(0);
				SetSocketState(state2 == CONN_STATE.CS_DESTROY_DELAY ? CONN_STATE.CS_DESTROY
						: CONN_STATE.CS_RESET);
			}
			return 0;
		}
		assert (state == CONN_STATE.CS_SYN_SENT
				|| state == CONN_STATE.CS_CONNECTED_FULL
				|| state == CONN_STATE.CS_CONNECTED || state == CONN_STATE.CS_FIN_SENT);

		if (!Base.P2SP_IsUpRateControl()) {
			if (m_listRequest.size() > 0 && m_pClient != null) {
				request req = m_listRequest.poll();
				taskMgr.NotifyP2PDataReq(m_pClient.GetTaskID(),
						m_pClient.GetCID(), req.index, req.begin, req.length);
			}
		}

		// Zero-window probe: once zerowindow_time passes and the peer still advertises zero, one
		// PACKET_SIZE is allowed so that a packet can elicit a fresh window.
		if (Base.utp_current_ms - zerowindow_time >= 0 && max_window_user == 0) {
			max_window_user = PACKET_SIZE;
		}

		// Retransmission timeout applies only when packets are outstanding; a false result from
		// handle_rto means the connection was torn down.
		if (Base.utp_current_ms - rto_timeout >= 0 && cur_window_packets > 0
				&& rto_timeout > 0) {
			if (!handle_rto())
				return -1;
		}

		packet_size = get_max_payload_size();

		if (state == CONN_STATE.CS_CONNECTED
				|| state == CONN_STATE.CS_CONNECTED_FULL) {
			// Leaving download speed control forces an immediate ack, so the peer sees the
			// non-zero window get_rcv_window now returns.
			if (m_bSpeedControl && !Base.P2SP_IsDownRateControl()) {
				m_bSpeedControl = false;
				ack_time = Base.utp_current_ms - 1;
			}

			// A delayed ack goes out when more than UTPDELAYACK_BYTES arrived unacknowledged or
			// the ack deadline has passed.
			if (UTPDELAYACK_BYTES < bytes_since_ack
					|| Base.utp_current_ms - ack_time >= 0) {
				send_ack(false);
			}
			if (Base.utp_current_ms - last_sent_packet >= UTPKEEPALIVE) {
				send_keep_alive();
			}
		}

		// Caps the accumulated quota. For example, max_window 8000 and packet_size 1400 give
		// max(6000, 7000) * 100 = 700000, i.e. 7000 bytes.
		int max_send_quota = UTPWINDOW_FACTOR
				* (Math.max(max_window * 6 / 8, packet_size * 5));
		if (send_quota > max_send_quota)
			send_quota = max_send_quota;
		return 0;
	}

	/**
	 * Backs off the timeout, doubling it below 4000 ms and adding UTPRESEND_BASE above. Starting
	 * at 1500 this gives 3000, 6000, 8000, and so on up to 30000, where it gives up. Otherwise it
	 * collapses the window to one packet, marks in-flight packets for resend and resends the
	 * oldest.
	 */
	boolean handle_rto() {
		if (!m_init)
			return false;

		long rto_timeout2 = retransmit_timeout < 4000 ? retransmit_timeout * 2
				: retransmit_timeout + UTPRESEND_BASE;
		// Giving up reports a connect timeout if the SYN was never answered, and a plain timeout
		// otherwise.
		if (rto_timeout2 >= UTPTIMEOUT) {
			CONN_STATE state2 = state;

			int max_send_quota = UTPWINDOW_FACTOR
					* (Math.max(max_window / 2, packet_size * 5));

			if (send_quota > max_send_quota)
				send_quota = max_send_quota;

			if (state2 == CONN_STATE.CS_SYN_SENT) {
				Disconnect(ERR_UTPPEER_CONNECT_TIMEOUT);
			} else {
				Disconnect(ERR_UTPPEER_TIMEOUT);
			}
			// The state is read after Disconnect, which may already have moved it to CS_FIN_SENT.
			if (state == CONN_STATE.CS_FIN_SENT)
				SetSocketState(CONN_STATE.CS_DESTROY);
			else
				SetSocketState(CONN_STATE.CS_RESET);
			return false;
		}

		retransmit_timeout = rto_timeout2;
		rto_timeout = rto_timeout2 + Base.utp_current_ms;

		duplicate_ack = 0;

		max_window = packet_size;

		int max_window_quota = packet_size * UTPWINDOW_FACTOR;
		send_quota = Math.max(max_window_quota, send_quota);

		// Walks backwards from seq_nr - 1 over the window. Each sent packet is marked for resend
		// and its payload leaves cur_window, so flush_packet may send it again.
		for (int i = 0; i < cur_window_packets; i++) {
			utp_packet pkt = (utp_packet) outbuf.get(seq_nr - i - 1);
			if (pkt == null || pkt.transmissions == 0 || pkt.need_resend)
				continue;
			pkt.need_resend = true;

			assert (cur_window >= pkt.payload);
			cur_window -= pkt.payload;
		}

		// F_TIMEOUT and timeout_seq_nr let ProcessUtpMessage keep resending the oldest packet, one
		// per ack, until fast_resend_seq_nr passes timeout_seq_nr.
		flag |= F_TIMEOUT;
		timeout_seq_nr = seq_nr;
		if (cur_window_packets > 0) {
			// The oldest unacknowledged packet is resent immediately, with the quota raised enough
			// to cover it.
			utp_packet p = (utp_packet) outbuf.get(seq_nr - cur_window_packets);
			if (p != null) {
				assert (p != null);
				send_quota = Math.max(p.length * UTPWINDOW_FACTOR, send_quota);
				m_DupResendBytes += p.payload;
				send_packet(p);
			}
		}
		return true;
	}

	/**
	 * Adds quota proportional to elapsed time: max_window * dt * 100 / base. For example,
	 * max_window 3000, dt 10 ms and base 50 add 60000, i.e. 600 bytes.
	 */
	void update_send_quota() {
		if (!m_init)
			return;
		long dt = Base.utp_current_ms - last_send_quota;
		if (dt == 0)
			return;
		last_send_quota = Base.utp_current_ms;
		long add = (long) max_window * dt * UTPWINDOW_FACTOR
				/ (rtt_hist.delay_base > 0 ? rtt_hist.delay_base : 50);
		// A very large increment, above both max_window * 100 and 300000, is replaced by
		// max_window.
		if (add > max_window * UTPWINDOW_FACTOR && add > 300000)
			add = max_window;

		send_quota += add;
	}

	/**
	 * Splits the bytes into packets of at most packet_size minus the header. For example, 3000
	 * bytes with a 1400-byte limit become 1400, 1400 and 200. Each packet gets its own ST_DATA
	 * header and is stored in outbuf under a new seq_nr; nothing is sent here.
	 */
	boolean push_write_buffer(byte[] szBuffer, int nByteToSend) {//考虑到分割
		if (!m_init)
			return false;
		if (state.ordinal() >= CONN_STATE.CS_GOT_FIN.ordinal())
			return false;

		// When nothing is in flight, the retransmit timer restarts from the current rto, so the
		// timeout counts from the first new packet.
		if (cur_window_packets == 0) {
			retransmit_timeout = rto;
			rto_timeout = Base.utp_current_ms + retransmit_timeout;
			assert (cur_window == 0);
		}
		int pos = 0;
		int left_over_payload = 0;
		while (true) {
			assert (cur_window_packets < OUTGOING_BUFFER_MAX_SIZE);
			if (outbuf.size() > 0) {
				utp_packet kh = (utp_packet) outbuf.get(seq_nr - 1);

			}

			short h_len = (short) utp_header.Len();

			assert (h_len + left_over_payload <= mtu);

			int payload = Math.min(nByteToSend - pos, packet_size - h_len);

			utp_packet p = new utp_packet();

			p.payload = 0;

			p.transmissions = 0;
			p.need_resend = false;

			p.data = new byte[h_len + payload];
			byte[] szBuffer2 = (byte[]) p.data;

			p.payload += payload;
			p.length = p.payload + h_len;

			// Each header advertises the receive window as it stands when the packet is built;
			// send_packet later refreshes only the ack number.
			last_rcv_win = get_rcv_window();
			utp_header kh = new utp_header();
			kh.flag = _UTP_HEADER_FLAG_;
			kh.type_version = (byte) ((int) eutp_st.ST_DATA.ordinal() * 16 + _UTP_DEFAULT_VER);
			kh.ext = 0;
			kh.connid = conn_id_send;
			kh.windowsize = last_rcv_win;
			kh.ack_nr = ack_nr;
			kh.payload = (short) p.payload;
			kh.seq_nr = seq_nr;
			byte[] szKH = kh.ToByteArr();
			System.arraycopy(szKH, 0, szBuffer2, 0, h_len);

			System.arraycopy(szBuffer, pos, szBuffer2, h_len, payload);

			pos += payload;
			// outbuf must have room for this sequence number, given the current window, before
			// put.
			outbuf.ensure_size(seq_nr, cur_window_packets);
			outbuf.put(seq_nr, p);
			seq_nr++;
			cur_window_packets++;
			assert (cur_window_packets <= OUTGOING_BUFFER_MAX_SIZE);
			left_over_payload = payload - p.payload;
			p = null;
			if (pos >= nByteToSend)
				break;
		}
		return true;
	}

	/**
	 * Sends packets from oldest to newest, skipping those already sent and not marked for resend.
	 * It stops at the first packet that is_writable rejects, so later packets never overtake it.
	 */
	boolean flush_packet() {
		if (!m_init)
			return false;
		if (state.ordinal() >= CONN_STATE.CS_RESET.ordinal())
			return false;

		for (short i = (short) (seq_nr - cur_window_packets); i != seq_nr; i++) {

			utp_packet p = (utp_packet) outbuf.get(i);
			if (p == null)
				continue;
			if (p.transmissions > 0 && !p.need_resend) {
				continue;
			}
			if (!is_writable(p.payload)) {
				return false;
			}
			if (i == (seq_nr & ((1 << 16) - 1)) && cur_window_packets != 1) {
				if (p.payload < packet_size)
					continue;
			}

			if (p.transmissions > 0)
				m_DupResendBytes += p.payload;
			send_packet(p);

			// A data packet carries the current ack, so the delayed-ack timer is cleared unless
			// out-of-order data still needs a selective ack.
			if (reorder_count == 0) {
				clear_ack_timer();
			}
		}
		return true;
	}

	/**
	 * Sending a packet, or resending one marked need_resend, counts its payload into cur_window; a
	 * plain repeat of an in-flight packet does not.
	 */
	boolean send_packet(utp_packet p) {
		if (!m_init)
			return false;

		int maxsnd = Math.min(Math.min(max_window, opt_sndbuf), max_window_user);
		if (p.transmissions == 0 || p.need_resend) {
			cur_window += p.payload;
		}
		if (p.transmissions == 0 && maxsnd < packet_size) {
			assert (state == CONN_STATE.CS_FIN_SENT || p.payload <= send_quota
					/ UTPWINDOW_FACTOR);
			send_quota -= p.payload * UTPWINDOW_FACTOR;
		}

		p.need_resend = false;
		byte[] szBuffer = (byte[]) p.data;

		// Writes the current ack_nr into the header at byte 26, so a resend carries the latest ack
		// rather than the one from its first send.
		Base.toByteArrayB(szBuffer, 26, ack_nr);
		p.time_sent = Base.GetTickCount();
		p.transmissions++;

		boolean res = send_data(szBuffer, p.length);
		p = null;
		return res;
	}

	/**
	 * The timestamp and reply delay are written before the CRC, because the CRC covers bytes 8 to
	 * the end, the same range ProcessUtpMessage verifies. The CRC is stored at byte 4.
	 */
	boolean send_data(byte[] szBuffer, int nByteToSend) {
		if (!m_init)
			return false;

		long tick = Base.GetTickCount() & (long) 0xffffffff;

		Base.toByteArrayB(szBuffer, 12, (int)tick) ;//按INT存取
		Base.toByteArrayB(szBuffer, 16, reply_micro);

		int crc = Base.UTP_CRC32Buffer(szBuffer, 8, nByteToSend - 8);
		Base.toByteArrayB(szBuffer, 4, crc);

		last_sent_packet = Base.utp_current_ms;
		m_SendBytes += nByteToSend;
		return theUTP.SendPacketTo(szBuffer, nByteToSend, m_sockAddr);
	}

	/**
	 * Builds an ST_STATE header. With packets parked in inbuf it adds a 4-byte selective-ack
	 * bitmap; otherwise, when bSendAckNow is set, it adds an 8-byte extent block.
	 */
	boolean send_ack(boolean bSendAckNow) {
		if (!m_init)
			return false;

		utp_extent ex = new utp_extent();

		last_rcv_win = get_rcv_window();
		ex.pf.type_version = (byte) ((int) eutp_st.ST_STATE.ordinal() * 16 + _UTP_DEFAULT_VER);
		ex.pf.ext = 0;
		ex.pf.connid = conn_id_send;
		ex.pf.ack_nr = ack_nr;
		ex.pf.seq_nr = seq_nr;
		ex.pf.windowsize = last_rcv_win;

		int packet_size = utp_header.Len();

		if (reorder_count != 0 && state.ordinal() < CONN_STATE.CS_GOT_FIN.ordinal()) {
			assert (!bSendAckNow);

			ex.pf.ext = _UTP_EXT_FLAG_SELACK;
			ex.ext_next = 0;
			ex.ext_len = 4;

			// Bit i is set when inbuf holds ack_nr + 2 + i, and at most 30 bits are used. For
			// example, ack_nr 100 with 102 and 104 parked gives bits 0 and 2, i.e. 0x05.
			int bits = 0;
			int t = Math.min(30, inbuf.size());
			for (int i = 0; i < t; i++) {
				if (inbuf.get((ack_nr + 2 + i)) != null) {
					bits |= 1 << i;
				}
			}
			ex.extensions[0] = (byte) bits;
			ex.extensions[1] = (byte) (bits >> 8);
			ex.extensions[2] = (byte) (bits >> 16);
			ex.extensions[3] = (byte) (bits >> 24);
			// The sent length is the header plus 2 bytes for the next-type and length fields plus
			// the extension data.
			packet_size += 2 + ex.ext_len;
		} else if (bSendAckNow) {
			ex.pf.ext = _UTP_EXT_FLAG_EXTENT;
			ex.ext_next = 0;
			ex.ext_len = 8;
			packet_size += 2 + ex.ext_len;
		}
		clear_ack_timer();
		byte[] data = ex.ToByteArr();
		boolean res = send_data(data, packet_size);
		return res;
	}

	String get_address() {
		if (!m_init)
			return null;
		return null;
	}

	/**
	 * Lowering ack_nr for one ack makes it repeat an already-acknowledged number, so it only keeps
	 * the path alive; the value is restored afterwards.
	 */
	boolean send_keep_alive() {
		if (!m_init)
			return false;

		ack_nr--;
		boolean ret = send_ack(false);
		ack_nr++;
		return ret;

	}

	/**
	 * A send needs enough quota and fewer than 510 packets in flight. It must also fit in the
	 * smallest of congestion window, send buffer and peer window. Alternatively, if nothing is in
	 * flight and the window is below one packet, the packet may go out alone. num_bytes 0 means a
	 * full packet.
	 */
	boolean is_writable(int num_bytes) {
		if (!m_init)
			return false;
		boolean nRet = false;
		int maxsnd = Math.min(Math.min(max_window, opt_sndbuf), max_window_user);
		if (cur_window + packet_size >= max_window)
			last_maxed_out_window = Base.utp_current_ms;

		if (num_bytes == 0)
			num_bytes = packet_size;
		if (send_quota / UTPWINDOW_FACTOR < num_bytes) {
			nRet = false;
		}
		else if (cur_window_packets >= OUTGOING_BUFFER_MAX_SIZE - 1) {
			nRet = false;
		}
		else if (cur_window + num_bytes <= maxsnd) {
			nRet = true;
		} else if (max_window < num_bytes && cur_window < max_window
				&& cur_window_packets == 0)
			nRet = true; // 窗口太小时部分数据发送
		else
			nRet = false;
		return nRet;
	}

	/**
	 * The window advertised to the peer: zero while download speed control is active, the
	 * available download allowance when a download limit is set, otherwise opt_rcvbuf.
	 */
	int get_rcv_window() {
		if (!m_init)
			return 0;

		if (m_bSpeedControl)
			return 0;

		if (Base.P2SP_GetDownLimit() > 0)
			return Base.P2SP_GetDownAvail();

		return opt_rcvbuf;
	}

	int get_max_payload_size() {
		if (!m_init)
			return 0;
		return mtu - utp_header.Len();
	}

	/**
	 * Called whenever an ack goes out, explicitly or piggybacked; it resets the byte count and
	 * moves the deadline far ahead.
	 */
	void clear_ack_timer() {
		if (!m_init)
			return;

		ack_time = Base.utp_current_ms + 0x70000000;
		bytes_since_ack = 0;
	}

	boolean send_passive_request() {
		return false;
	}
	   /**
	    * NAT穿透
	    */
	   boolean send_hole_punch(){
		   return false;
	   }
	   /**
	    * socket close信息
	    */
	   boolean send_utp_close()
		{
			if (!m_init)
				return false;
			if(cur_window_packets==0)
			{
					retransmit_timeout = rto;
					rto_timeout = Base.utp_current_ms + retransmit_timeout;
				assert(cur_window == 0);
			}
			utp_packet p = (utp_packet)outbuf.get(seq_nr - 1);
			if(p != null && p.transmissions == 0)
			{
				byte[] szBuffer = (byte[])p.data;
				if(szBuffer.length > 9) 
					szBuffer[8] = (byte)((int)eutp_st.ST_FIN.ordinal() * 16 + _UTP_DEFAULT_VER);
			}
			else
			{
				p = new utp_packet();
				p.payload = 0;
				p.transmissions = 0;
				p.need_resend = false;
				p.length = utp_header.Len();
				
				utp_header kh = new utp_header();
				kh.flag = _UTP_HEADER_FLAG_;
				kh.type_version = (byte)((int)eutp_st.ST_FIN.ordinal() * 16 + _UTP_DEFAULT_VER);
				kh.ext = 0;
				kh.connid = conn_id_send;
				kh.windowsize = last_rcv_win;
				kh.ack_nr = ack_nr;
				kh.seq_nr = seq_nr;
				kh.payload = 0;
				
				p.data = kh.ToByteArr();
				
				outbuf.ensure_size(seq_nr, cur_window_packets);
				outbuf.put(seq_nr, p);
				++seq_nr;
				++cur_window_packets;
			}
			
			return flush_packet();
		}
	   /**
	    * socket建立连接信息
	    */
	    boolean send_utp_connect() {
			if (!m_init)
				return false;
			utp_packet p = new utp_packet();
			utp_connect kh = new utp_connect();
			kh.pf.flag = _UTP_HEADER_FLAG_;
			SetSocketState(CONN_STATE.CS_SYN_SENT);
			kh.pf.type_version = (byte) (eutp_st.ST_SYN.ordinal() * 16 + _UTP_DEFAULT_VER);
			kh.pf.ext = _UTP_EXT_FLAG_INFOHASH;
			kh.pf.connid = conn_id_recv;
			kh.pf.windowsize = last_rcv_win;
			kh.pf.payload = 0;
			kh.pf.seq_nr = seq_nr;
			kh.ext_next = 0;
			kh.ext_len = 40;

			System.arraycopy(m_infohash, 0, kh.info_hash, 0, 20);
			System.arraycopy(Base.peerId, 0, kh.peer_id, 0, 20);

			p.data = (byte[]) kh.ToByteArr();

			p.transmissions = 0;
			// A zero payload keeps the SYN out of cur_window accounting, while length covers the
			// whole connect structure.
			p.length = p.payload = 0;
			p.length = utp_connect.Len();

			outbuf.ensure_size(seq_nr, cur_window_packets);
			outbuf.put(seq_nr, p); //第一个包
			++seq_nr;
			++cur_window_packets;
			return send_packet(p);
		}
	   
	   /**
	    * Maps a packet type to a short name for logging; unknown types come back as their number.
	    */
	   String  get_pkt_flag(int flag)
		{
		 if(!m_init)
		  return null;
		 
		 if(flag == eutp_st.ST_DATA.ordinal())
		  return "data";
		 
		 if(flag == eutp_st.ST_FIN.ordinal())
		  return "fin";
		 
		 if(flag == eutp_st.ST_STATE.ordinal())
		  return "ack";
		 
		 if(flag == eutp_st.ST_RESET.ordinal())
		  return "rst";
		 
		 if(flag == eutp_st.ST_SYN.ordinal())
		  return "syn";
		 
		 return String.valueOf(flag);
			
		}
	   /**
	    * 获取协议类型
	    */
	   @Override
	   int GetPeerProtocol(){ 
		   return 3;
	   }
	   //获取关联数据
	   @Override
	   boolean GetExtInfo(String [] szIp)
	   {
		   return true;
	   }
	   /**
	    * 关闭连接 回收资源
	    */
	   @Override
	   public void OnClose(int error){
		   if(!m_init)
			   return;
		   
		   // If the connection is still live, it sends a FIN and also a reset using the next
		   // seq_nr. It is always removed from the dispatcher.
		   if(state.ordinal() >= CONN_STATE.CS_IDLE.ordinal() && state.ordinal() < CONN_STATE.CS_FIN_SENT.ordinal())
		   {
				send_utp_close();
				 theUTP.SendReset(
						 conn_id_send,
						 ack_nr,
						 seq_nr++,
						m_inetSocketAddress);
		   }
						
		   theUTP.RemoveSocket(this);
	   }
	   @Override
	   public void OnConnect(int error){}

	/**
	 * Handles one datagram. It validates length, payload size, CRC and the extension chain, then
	 * either accepts a SYN while idle or processes acks. Ack processing covers the RTT and delay
	 * samples, the window update, releasing packets, timeout recovery and selective acks. Finally
	 * data is delivered in order or parked, and a FIN or ack is handled. It returns true only when
	 * the datagram was accepted as data or a SYN.
	 */
	boolean ProcessUtpMessage(byte[] buffer, int len, InetSocketAddress sockfrom) {
		if (!m_init)
			return false;

		// Raw bytes are counted before any validation, so rejected datagrams are included.
		m_RecvBytes += len;
		Base.utp_current_ms = Base.GetTickCount();
		update_send_quota();
		if (len < utp_header.Len())
			return false;

		byte nExtLen = 0;
		byte infohash[] = new byte[20];
		byte peerid[] = new byte[20];
		for (int i = 0; i < infohash.length; i++) {
			infohash[i] = 0;
			peerid[i] = 0;
		}
		byte[] bytes = buffer;

		utp_header hdr = new utp_header();
		if (!hdr.InitData(buffer))
			return false;

		int pos = utp_header.Len();
		// 选择回执扩展数据的位置
		int nSelackPos = 0;
		// Any packet from the peer cancels the pending delayed passive request.
		m_bDelayPassiveConnect = false;
		m_DelayPassiveTimer = 0;

		byte ext = hdr.ext;
		byte flag = (byte) (hdr.type_version >> 4);

		int crc = hdr.crc;

		if (hdr.payload > len - utp_header.Len())
			return false;
		// A zero CRC field means the datagram is not checked.
		if (crc != 0 && Base.UTP_CRC32Buffer(buffer, 8, len - 8) != crc) {
			return false;// 校验出错
		}

		// Each extension is laid out as [next type, length, data], with the first type taken from
		// hdr.ext; the chain ends when next type is zero or negative. A length running past the
		// datagram, or a wrong size for extent (8) or infohash (40), disconnects.
		if (ext != 0) {
			while (true) {
				int data_pos = pos + 2;
				if (len - data_pos < 0 || data_pos > bytes.length) {
					Disconnect(ERR_UTPPEER_INVALID_EXTENT);
					return false;
				}
				byte next_ext = bytes[pos];
				byte ext_nr = bytes[pos + 1];

				if (ext_nr < 0 || len - data_pos < ext_nr) {
					Disconnect(ERR_UTPPEER_INVALID_EXTENT);
					return false;
				}
				switch (ext) {
				case _UTP_EXT_FLAG_SELACK:
					nSelackPos = data_pos;
					nExtLen = ext_nr;
					break;
				case _UTP_EXT_FLAG_EXTENT:
					if (ext_nr != 8) {
						Disconnect(ERR_UTPPEER_INVALID_EXTENT);
						return false;
					}
					System.arraycopy(bytes, data_pos, extensions, 0, ext_nr);
					break;
				case _UTP_EXT_FLAG_INFOHASH:
					if (ext_nr != 40) {
						Disconnect(ERR_UTPPEER_INVALID_EXTENT);
						return false;
					}
					System.arraycopy(bytes, data_pos, infohash, 0, m_infohash.length);
					System.arraycopy(bytes, data_pos + 20, peerid, 0, m_peerid.length);
					break;
				default:
					break;
				}
				pos = data_pos + ext_nr;
				if (next_ext <= 0)
					break;
				ext = next_ext;
			}
		}
		// A SYN while idle is the accepting side: ids mirror the initiator's, ack_nr starts at the
		// SYN's sequence number, and the socket goes straight to CS_CONNECTED.
		if (state == CONN_STATE.CS_IDLE
				&& flag == eutp_st.ST_SYN.ordinal()) {
			conn_seed = hdr.connid;
			conn_id_send = conn_seed;
			conn_id_recv = (short) (conn_seed + 1);
			ack_nr = hdr.seq_nr;
			seq_nr = 1;
			fast_resend_seq_nr = seq_nr;
			SetSocketState(CONN_STATE.CS_CONNECTED);
			// An outgoing socket requires the SYN's infohash and peer id to match its own; an
			// accepted socket without a client adopts them.
			if (m_pClient != null) {
				boolean m_bSame = true;
				for (int i = 0; i < infohash.length; i++)
					if (m_infohash[i] != infohash[i]
							|| m_peerid[i] != peerid[i]) {
						m_bSame = false;
						break;
					}
				if (m_bSame == false) {
					Disconnect(ERR_UTPPEER_INVALID_PEER);
					return false;
				}
			} else {
				System.arraycopy(infohash, 0, m_infohash, 0,
						m_infohash.length);
				System.arraycopy(peerid, 0, m_peerid, 0, m_peerid.length);
			}
		} else {
			// When the SYN is answered, ack_nr is set to the reply's seq_nr - 1, so that reply
			// counts as the next in-order packet.
			if (state == CONN_STATE.CS_SYN_SENT) {
				ack_nr = (short) LOWORD(hdr.seq_nr - 1);
			}
			int seq = 0;
			// seq is how far the packet lies beyond the next expected one, modulo 65536. With
			// ack_nr 100, seq_nr 101 gives 0 (in order), 105 gives 4, and a repeated 100 gives
			// 65535.
			seq = LOWORD(hdr.seq_nr - ack_nr - 1);

			// A value of 65025 (65536 - 511) or more means an old packet at most 511 behind.
			// Unless it is a pure ack, the next ack is pulled within 50 ms so the peer learns what
			// arrived.
			if (seq >= REORDER_BUFFER_MAX_SIZE) {
				if (seq >= 65025
						&& flag != eutp_st.ST_STATE.ordinal()) {
					ack_time = Base.utp_current_ms
							+ Math.min(ack_time - Base.utp_current_ms, 50L);
				}

				return false;
			}

			utp_packet opkt;

			// first is the ack number that acknowledges nothing new. For example, seq_nr 20 and
			// window 5 give first 14, and ack 17 gives nAckAck 3 (packets 15 to 17). Values beyond
			// the window are treated as 0.
			int first = seq_nr - 1 - cur_window_packets;

			int nSelack = 0;
			long nRtt = Long.MAX_VALUE;
			int nAckAck = LOWORD(hdr.ack_nr - first);
			if (nAckAck > cur_window_packets)
				nAckAck = 0;

			if (cur_window_packets > 0
					&& (hdr.ack_nr != LOWORD(first) || cur_window_packets <= 0))
				duplicate_ack = 0;

			// Sums payloads of newly acknowledged packets and takes the smallest time since their
			// last send as the RTT bound for update_window.
			for (int i = 0; i < nAckAck; i++) {
				int ack_idx = (seq_nr - cur_window_packets + i);
				opkt = (utp_packet) outbuf.get(ack_idx);

				if (opkt == null || opkt.transmissions == 0)
					continue;

				assert (opkt.payload >= 0);
				nSelack += opkt.payload;
				nRtt = Math.min(nRtt, (long) Base.GetTickCount() - opkt.time_sent);
			}

			if (nSelackPos > 0) {
				nSelack += calc_selective_ack_bytes(
						LOWORD(hdr.ack_nr + 2), bytes, nSelackPos,
						nExtLen, nRtt);
			}

			// One-way delay sample: our tick minus the peer's timestamp. It is stored in
			// reply_micro and echoed in our next header. If it lowers their_hist's base, our_hist
			// is shifted by the drop, up to 10000.
			long m = hdr.tv_usec & 0xFFFFFFFFL;
			long n = Base.GetTickCount() & 0xFFFFFFFFL;

			int t = (int) (n - m);
			int old_base = their_hist.delay_base;

			their_hist.add_sample(
					(int) (reply_micro = t));
			if (old_base != 0
					&& Base.wrapping_compare_less(their_hist.delay_base, old_base)) {
				if (old_base - their_hist.delay_base <= 10000)
					our_hist.shift(old_base - their_hist.delay_base);

			}
			// The delay the peer echoed back feeds our_hist and, when data was acknowledged, the
			// window update.
			t = hdr.reply_micro;
			old_base = our_hist.delay_base;

			if (t != 0)
				our_hist.add_sample(t);

			if (t != 0 && nSelack >= 1)
				update_window(nSelack, t, nRtt);

			assert (nAckAck <= cur_window_packets);

			// The peer's window is taken from every header; zero starts the 15000 ms zero-window
			// timer that Ontimer checks.
			max_window_user = hdr.windowsize;
			if (max_window_user == 0)
				zerowindow_time = Base.utp_current_ms + _UTP_DEFAULT_ZEROWIN_TIMEOUT;
			if (Base.wrapping_compare_less(fast_resend_seq_nr,
					LOWORD(hdr.ack_nr + 1)))
				fast_resend_seq_nr = (short) (hdr.ack_nr + 1);
			// Releases acknowledged packets from the oldest. reply_ack returns 2 for a packet
			// never sent, which stops the loop without shrinking the window count.
			for (int i = 0; i < nAckAck; i++) {
				int ack_idx = (this.seq_nr - cur_window_packets);
				int ret = reply_ack(ack_idx);
				if (ret == 2)
					break;// syn recv
				cur_window_packets--;

				assert (0 <= cur_window_packets);
			}

			// A single remaining packet that was never sent goes out now if the quota covers its
			// length.
			if (cur_window_packets == 1) {
				int ack_idx = (seq_nr - 1);
				opkt = (utp_packet) outbuf.get(ack_idx);
				if (opkt != null && opkt.transmissions == 0
						&& send_quota / UTPWINDOW_FACTOR >= opkt.length) {
					send_packet(opkt);

					if (reorder_count == 0) {
						clear_ack_timer();
					}
				}
			}

			// After a timeout, each ack resends the next oldest packet until fast_resend_seq_nr
			// reaches timeout_seq_nr or the window front moves away from it, which clears
			// F_TIMEOUT.
			if ((this.flag & F_TIMEOUT) > 0) {

				if (LOWORD(fast_resend_seq_nr - timeout_seq_nr) >= 0
						|| LOWORD(seq_nr - cur_window_packets) != fast_resend_seq_nr) {
					this.flag &= ~F_TIMEOUT;

				} else {
					int ack_idx = (seq_nr - cur_window_packets);
					opkt = (utp_packet) outbuf.get(ack_idx);
					if (opkt != null && opkt.transmissions > 0) {
						fast_resend_seq_nr++;
						m_DupFastResendBytes += opkt.payload;
						send_packet(opkt);
					}
				}
			}

			// The selective-ack bitmap starts at ack_nr + 2, since ack_nr + 1 is by definition
			// missing.
			if (nSelackPos > 0) {
				selective_ack(hdr.ack_nr + 2, bytes, nSelackPos,
						nExtLen);

			}

			// Selective acks can free the oldest slots, so empty slots at the front are dropped
			// from the window count.
			while (cur_window_packets > 0
					&& outbuf.get(seq_nr - cur_window_packets) == null) {
				cur_window_packets--;
				assert (cur_window_packets >= 0);
			}

			if (state == CONN_STATE.CS_SYN_SENT) {

				SetSocketState(CONN_STATE.CS_CONNECTED);
				if (m_pClient != null) {
					m_pClient.OnConnected();
				}
			} else if (state == CONN_STATE.CS_FIN_SENT
					&& cur_window_packets == nAckAck) {
				Disconnect(0);
				SetSocketState(CONN_STATE.CS_DESTROY);
			}

			if (cur_window_packets > 0 && is_writable(0))
				flush_packet();

			if (flag == eutp_st.ST_STATE.ordinal()) {
				return false;
			}

			if (state != CONN_STATE.CS_CONNECTED
					&& state != CONN_STATE.CS_CONNECTED_FULL)
				return false;

			if (flag == eutp_st.ST_FIN.ordinal()) {
				this.flag |= F_GOT_FIN;
				eof_pkt = hdr.seq_nr;
			}
			// In-order data is delivered at once, then parked packets are drained while they
			// continue the sequence. The drain stops at the FIN's sequence number. Each parked
			// entry starts with its 4-byte length.
			int pk_size = len - pos;
			if (seq == 0) {
				on_data(bytes, pos, len - pos);
				ack_nr++;
				bytes_since_ack += len - pos;

				while (reorder_count > 0) {
					if ((this.flag & F_GOT_FIN) > 0 && eof_pkt >= ack_nr)
						break;
					byte[] pd = (byte[]) inbuf.get(ack_nr + 1);
					if (pd == null)
						break;
					inbuf.put(ack_nr + 1, null);

					int p = Base.byteToInt(pd, 0);
					assert (p < 2000);
					on_data(pd, 4, p);

					ack_nr++;
					bytes_since_ack += p;
					reorder_count--;

				}
				// The delayed ack is brought forward to at most UTPDELAYACK_TICK ms from now.
				ack_time = Base.utp_current_ms
						+ Math.min(ack_time - Base.utp_current_ms,
								(long) (UTPDELAYACK_TICK));

			} else if (pk_size != 0) {
				assert (seq < 16383);
				int size = len - pos;
				// A packet already parked is counted as duplicate bytes and dropped.
				if (inbuf.get(hdr.seq_nr) != null) {

					m_DupRecvBytes += size;

					return false;
				}
				// The size is made room for, then the payload is stored with a 4-byte length
				// prefix, and the ack is pulled within 1 ms so the peer gets the selective-ack
				// bitmap quickly.
				inbuf.ensure_size(hdr.seq_nr + 1, seq + 1);
				byte[] pd = new byte[size + 4];

				Base.toByteArrayB(pd, 0, size);

				System.arraycopy(bytes, pos, pd, 4, size);
				inbuf.put(hdr.seq_nr, pd);
				reorder_count++;
				ack_time = Base.utp_current_ms
						+ Math.min(ack_time - Base.utp_current_ms, 1);
			}

			// A FIN acks what arrived, discards parked data and disconnects. Otherwise speed
			// control is checked before the normal delayed-ack rule.
			if ((this.flag & F_GOT_FIN) > 0) {
				send_ack(false);
				reorder_count = 0;
				SetSocketState(CONN_STATE.CS_GOT_FIN);
				Disconnect(0);
			} else {
				check_speed_control();
				if (state == CONN_STATE.CS_CONNECTED
						|| state == CONN_STATE.CS_CONNECTED_FULL) {
					if (UTPDELAYACK_BYTES < bytes_since_ack
							|| Base.utp_current_ms - ack_time >= 0)
						send_ack(false);
				}
			}
		}

		return true;
	}
    /**
     * Appends count bytes to the receive buffer, then repeatedly passes the unconsumed rest to
     * ProcessMessage. A result of -1 disconnects, 0 waits for more bytes, and a positive result
     * advances by that many bytes. Leftover bytes are moved to the front for the next call.
     */
    boolean on_data(byte[] bytes, int pos, int count) {
     if(!m_init)
      return false;
     
     if(count == 0)
      return true;
     
     int nCurLen = m_nLastReceivePos;
     int nNewLen = nCurLen + count;
           

     if(m_szReceiveBuffer == null)
     {
      m_szReceiveBuffer = new byte[_P2P_RECEIVE_BUFFER_LENGTH_];
      m_nReceiveBufLen = _P2P_RECEIVE_BUFFER_LENGTH_;
      for(int i=0;i<m_nReceiveBufLen;i++)
       m_szReceiveBuffer[i] = 0;
      m_nLastReceivePos = 0;
     }

     // The buffer doubles once per call while below _P2P_MAX_BUFFER_LENGTH_. For example, 30 KB
     // held plus 5 KB arriving grows 32 KB to 64 KB. Once the buffer is at the maximum, data
     // reaching that size is refused.
     if((nNewLen > m_nReceiveBufLen) &&
      (m_szReceiveBuffer != null) &&
      (m_nReceiveBufLen < _P2P_MAX_BUFFER_LENGTH_))
     {
      int nOldNewLen = m_nReceiveBufLen * 2;
      byte []mybuf;
      mybuf = new byte[nOldNewLen];
      for(int i=0;i<nOldNewLen;i++)
       mybuf[i] = 0;
      System.arraycopy(m_szReceiveBuffer, 0, mybuf, 0,m_nReceiveBufLen);
      m_szReceiveBuffer = null;
      m_szReceiveBuffer = mybuf;
      mybuf = null;
      m_nReceiveBufLen = nOldNewLen;
     }
     else if (nNewLen >= _P2P_MAX_BUFFER_LENGTH_)
     {
      return false;
     }

     System.arraycopy(bytes, pos, m_szReceiveBuffer, m_nLastReceivePos,
       count);
     
     int nPos = 0;
     
     nNewLen = count + m_nLastReceivePos;
     int nRemainder = 0;
     byte[] tmpbuf = null;
     while(true)
     {
      if(nPos >= nNewLen)break;

      nRemainder = nNewLen-nPos;
      tmpbuf = new byte[nRemainder];
      System.arraycopy(m_szReceiveBuffer,nPos,tmpbuf,0,nRemainder);
     
      int nRet = ProcessMessage(tmpbuf,nNewLen - nPos);
      tmpbuf = null;
      if(nRet == -1)
      {
       Disconnect(0);

       return false;
      }
      else if(nRet == 0)
       break;

      nPos += nRet;
     }

     // Unconsumed bytes are copied through a temporary buffer to the start, and m_nLastReceivePos
     // marks where the next append goes.
     if(nPos < nNewLen)
     {
      tmpbuf = new byte[(nNewLen-nPos)];
      System.arraycopy(m_szReceiveBuffer,nPos,tmpbuf,0,nNewLen-nPos);
      System.arraycopy(tmpbuf, 0, m_szReceiveBuffer, 0,nNewLen-nPos);
      m_nLastReceivePos = nNewLen-nPos;
      tmpbuf = null;
     }
     else // last receive buffer
      m_nLastReceivePos = 0;

     return true;
    }

	/**
	 * Only after the handshake: when download rate control is active, the socket advertises a zero
	 * window and makes an ack due immediately so the peer learns it.
	 */
	void check_speed_control() {
		if (!m_init)
			return;

		if (m_bNegotiated == false)
			return;

		if (Base.P2SP_IsDownRateControl()) {
			m_bSpeedControl = true;
			ack_time = Base.utp_current_ms - 1;
		}

	}

	/**
	 * Looks up the tracker sequence this socket is waiting on. A match is removed and resets the
	 * passive-request timeout and count; an unknown sequence returns false.
	 */
	boolean ProcessTrackerMessage(int nSequence, int nAction) {
		if (!m_init)
			return false;

		boolean ret = false;
		for (int i = m_TrackerSequence.size()-1; i>=0; i--) {
			if (m_TrackerSequence.get(i) == nSequence) {
				ret = true;
				break;
			}
		}
		if (ret == true) {
			m_TrackerSequence.remove((Integer)nSequence);
		} else
			return false;
		
		passive_request_timeout = 0;
		passive_request_count = 0;
		
		return true;
	}

	/**
	 * Before negotiation, a buffer starting with the pattern byte is the handshake. An accepted
	 * socket then builds its CP2PClient from the handshake's peer id and info hash, and the task
	 * manager is notified. After negotiation, a message is a 4-byte length plus its body; 0 means
	 * incomplete, otherwise the client parses it.
	 */
	int ProcessMessage(byte []szBuffer, int nLength) {
		if (!m_init)
			return 0;

		if (!m_bNegotiated) {
			// A buffer shorter than a full handshake returns -1, which makes on_data disconnect.
			if (nLength < handshake.len())
				return -1;

			int handshakelen = handshake.len();
			if ((szBuffer[0] == _P2P_NEGOTIATE_PATTERN_)
					&& (nLength >= handshakelen)) {
				m_bNegotiated = true;
				if (m_pClient != null) {
					m_pClient.OnHandshake(szBuffer, nLength);
				} else {
					handshake hss = new handshake();
					hss.InitData(szBuffer);
					handshake hshandshake = hss;

					m_pClient = new CP2PClient();
					m_pClient.Init(m_sockAddr,
							BigNatType.NatTypeUnknown.ordinal(),
							Base.byteToInt(hshandshake.peer_id, 4),
							hshandshake.peer_id);
					m_pClient.InitTask(0, 0, hshandshake.info_hash, 0L);
					m_pClient.AcceptSocket(this);
					taskMgr.NotifyP2PTrackerPeer(hshandshake.info_hash,
							m_pClient);
				}
			}
			// The whole buffer counts as consumed, whether or not it matched the pattern.
			return nLength;
		}

		int nPacketLen = -1;
		nPacketLen = Base.bytesToInt(szBuffer) + 4;

		if (nPacketLen > nLength || m_pClient == null)
			return 0;

		return m_pClient.ProcessPacket(szBuffer, nLength);
	}

	/**
	 * Returns 1 if the slot is already empty, 2 if the packet was never sent, and 0 after
	 * releasing it and rearming the retransmit timer from rto.
	 */
	int reply_ack(int idx) {
        if(!m_init)
        	return 0;
	 utp_packet pkt = (utp_packet) outbuf.get(idx);
	 if (pkt == null)
	  return 1;//防重复
	 if (pkt.transmissions == 0) {
	  return 2;// syn recv
	 }

	 outbuf.put(idx, null);

	 // RTT is sampled only from packets sent once, since a resent packet's ack cannot be tied to
	 // one send. For example, rtt 200, rtt_var 50 and a sample of 240 give rtt_var 48, rtt 205,
	 // and rto max(205 + 192, 500) = 500.
	 if (pkt.transmissions == 1) {
	  long rtt = Base.GetTickCount() - pkt.time_sent;
	  if (this.rtt == 0) {
	   this.rtt = (long) rtt;
	   rtt_var = rtt / 2;
	  } else {
	   long delta = this.rtt - rtt;
	   rtt_var += (Math.abs(delta) - rtt_var) / 4;
	   this.rtt = this.rtt - this.rtt / 8 + rtt / 8;
	   rtt_hist.add_sample((int) (rtt));
	  }
	  this.rto = Math.max(this.rtt + rtt_var * 4, (long) UTPMINRTO);
	 }

	 retransmit_timeout = this.rto;
	 rto_timeout = Base.utp_current_ms + this.rto;

	 // Packets marked need_resend were already taken out of cur_window by handle_rto.
	 if (!pkt.need_resend) {
	  assert (this.cur_window >= pkt.payload);
	  this.cur_window -= pkt.payload;
	 }

	 return 0;
	}

	/**
	 * Delay-based window growth: add = (target - min(our delay, delay_maximum)) / target * 3000 *
	 * min(acked, window) / max(acked, window). For example, target 100000, delay 20000, window
	 * 6000 and 1500 acked bytes give 0.8 * 3000 * 0.25 = 600. Growth is halved when the window was
	 * not maxed out in the last 300 ms.
	 */
	void update_window(int packets_acked, int delay_minimum,
	  long delay_maximum) {
		if(!m_init)
			return ;
		
		double off_target = UTPDELAY_TARGET - Math.min(
				our_hist.get_value(), delay_maximum);
		assert (packets_acked > 0);
		double window_factor = (double) Math.min(packets_acked, max_window)
				/ Math.max(max_window, packets_acked);

		double add = off_target / UTPDELAY_TARGET
				* (UTPCWNDPERRTT * window_factor);

		if (add > 0 && Base.utp_current_ms - last_maxed_out_window > 300) {
			add /= 2;
		}
		if (add > 0) {
			add = add * UTPWINDOW_FACTOR / UTPWINDOW_FACTOR;
		}
		if (add + (double) max_window < MIN_WINDOW_SIZE) {
			max_window = MIN_WINDOW_SIZE;
		} else {
			max_window += add;
		}

		if (max_window > opt_sndbuf)
			max_window = opt_sndbuf;

		if (max_window < 10)
			max_window = 10;
	}

	/**
	 * Keeps the low 16 bits so sequence distances wrap correctly; for example, LOWORD(5 - 10) is
	 * 65531.
	 */
	int LOWORD(int value) {
		return value & 0xFFFF;
	}

	int HIWORD(int value) {
		return (value >> 16) & 0xFFFF;
	}

	/**
	 * Walks the bitmap from its highest bit down to bit -1; bit i of byte i / 8, low bit first,
	 * stands for base + i, matching send_ack. Set bits release packets through reply_ack. Unset
	 * in-window packets become fast-resend candidates once at least UTPDUPLICATE_ACK positions
	 * have been seen.
	 */
	void selective_ack(int base, byte[]bytes, int mask, int len) {
		if(!m_init)
	         return;
		
		if((int)cur_window_packets == 0)
		 return;

		int bitset = len * 8 - 1;
		int[] m_fastResend = new int[32];
		int count = 0;
		for (int i = 0; i < 32; i++)
			m_fastResend[i] = 0;
		int acks = 0;

		int m_d;
		do {

			int m = base + bitset;
			m_d = LOWORD(seq_nr - m - 1);

			if ((m_d < cur_window_packets - 1)) {
				acks++;
				utp_packet exist = (utp_packet) outbuf.get(m);
				if (exist != null && exist.transmissions != 0) {
					if (bitset >= 0
							&& (bytes[(bitset >> 3) + mask] & (1 << (bitset & 7))) != 0) {
						reply_ack(m);
					} else {
						if (LOWORD(m - fast_resend_seq_nr) <= OUTGOING_BUFFER_MAX_SIZE
								&& acks >= UTPDUPLICATE_ACK
								&& duplicate_ack < UTPDUPLICATE_ACK
								&& count < m_fastResend.length) {

							m_fastResend[count] = m;
							count++;
						}

					}
				}
			}

			bitset--;

		} while (bitset >= -1);

		// base - 1, the first missing packet, is also queued for fast resend when it lies within
		// 256 of fast_resend_seq_nr.
		if (Math.abs(LOWORD(base - 1 - fast_resend_seq_nr)) < 256
				&& acks >= UTPDUPLICATE_ACK
				&& duplicate_ack < UTPDUPLICATE_ACK
				&& count < m_fastResend.length) {
			m_fastResend[count] = (base - 1);
			count++;
		}

		int did_fast_resend = 0;
		int max_fast_resend = 0;
		// Candidates are popped from the end, so the lowest sequence numbers are resent first, at
		// most UTPFASTRESEND of them.
		while (count > 0) {
			count--;
			int resend_nr = m_fastResend[count];
			utp_packet pkt = (utp_packet) outbuf.get(resend_nr);

			if (pkt == null)
				continue;

			m_DupFastResendBytes += pkt.payload;

			did_fast_resend = 1;
			send_packet(pkt);
			fast_resend_seq_nr = (short) (resend_nr + 1);

			max_fast_resend++;

			if (max_fast_resend >= UTPFASTRESEND)
				break;
		}

		if (did_fast_resend != 0) {
			try_decay_win();
		}

		duplicate_ack = (byte) acks;
	}

	/**
	 * Shrinks the window to 78 %, at most once every MAX_WINDOW_DECAY ms, never below
	 * MIN_WINDOW_SIZE; for example, 10000 becomes 7800.
	 */
	boolean try_decay_win() {
		boolean nRet = false;
		if(!m_init)
			return nRet;
		
		if (Base.utp_current_ms - last_rwin_decay < MAX_WINDOW_DECAY)
			return nRet;

		max_window = (int) (max_window * 0.78);

		
	 last_rwin_decay = Base.utp_current_ms;
	 if(max_window < MIN_WINDOW_SIZE)
		 max_window = MIN_WINDOW_SIZE;
	 
		nRet = true;

		return nRet;
	}

	/**
	 * Same bitmap walk as selective_ack, but it only sums payloads of sent packets whose bits are
	 * set, without releasing them, and checks each byte index against the buffer.
	 */
	int calc_selective_ack_bytes(int base, byte[] bytes, int mask, int len,
			long delayMaximum) {
		if(!m_init)
			return 0;
		int acked_bytes = 0;
		
		if(cur_window_packets == 0)
			return 0;
		
		int bitmask = len * 8;

		do {
			int m = base + bitmask;

			int m_d = (seq_nr - m - 1) & SEQ_NR_MASK;
			if (m_d < cur_window_packets - 1) {
				utp_packet pkt = (utp_packet) outbuf.get(m);

				if (pkt != null && pkt.transmissions != 0 && bitmask >= 0
						&& (bitmask >> 3) + mask < bytes.length
						&& (bytes[(bitmask >> 3) + mask] & (1 << (bitmask & 7))) != 0) {
					acked_bytes += pkt.payload;

					delayMaximum = (Math.min(delayMaximum, (Base
							.GetTickCount() - pkt.time_sent)));
				}
			}

			bitmask--;
		} while (bitmask >= -1);
		return acked_bytes;
	}

	short GetConnSeed() {

		return conn_seed;
	}
	

	short GetRemoteSeed() {

		return conn_id_recv;
	}

	short GetLocalSeed() {

		return conn_id_send;
	}
	

	
	InetSocketAddress GetRemoteAddr() {

		return m_sockAddr;
	}
	

	/**
	 * Does nothing until initialization has succeeded, so a socket that failed to initialize keeps
	 * its initial state.
	 */
	void SetSocketState(CONN_STATE state_) {
		if (!m_init)
			return;
		assert (state_.ordinal() >= 0
				&& state_.ordinal() <= CONN_STATE.CS_DESTROY.ordinal());
		state = state_;
	}

	CONN_STATE GetSocketState() {

		return state;
	}

}
