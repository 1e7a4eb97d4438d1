/*
 * Runs one HTTP download connection over a non-blocking socket channel. It parses the URL, builds
 * a GET request and sends it, then parses the response header and follows 301/302/303 redirects
 * itself. Each body chunk goes to the task manager together with its file offset. The request
 * takes one of three forms: plain, an absolute URL for a proxy, or a TFW form that carries the URL
 * and range as Base64 cookie values and whose body is XOR-decoded. Network-manager callbacks move
 * the object through eHttpSocketState: OnAsyncConnect or OnDns start the connect, OnConnect marks
 * it connected, OnAsyncSend and OnSend push the request, OnReceive fills a shared 96K staging
 * buffer, and Ontimer flushes staged body bytes and enforces timeouts. Disconnect and OnClose both
 * deliver any staged body bytes before resetting state, and each failure reports a numeric reason
 * code.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.Base64;
import com.qihoo.pdown.uitls.CTickCounter;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class CHttpSocket extends CAsyncSocketEx 
{
	/**
	 * Shared by all instances; BuildTFWHttpHeader appends it to the tick count in the request path
	 * and increments it, so two TFW requests built in the same tick still get different paths.
	 */
	static int 			m_nCountHttpNum = 0; //TFWHTTP
    private String 		m_strURL;                           // url下载地址
    private String 		m_strHostName;                      // 主机名
    private String 		m_strURLPath;                       // 路径信息
    private int 		m_uServerPort;                      // 服务端口
    /**
     * Taken from the parsed response header; OnReceive compares it with downloaded plus staged
     * bytes to decide whether a small read may be held back.
     */
    private long 		m_uContentLength;                   // 内容长度
    /**
     * Set by AsyncStartDownload; a 206 response that has a Content-Length replaces both bounds
     * with the server's Content-Range values. The body offset of the first byte is this value.
     */
    private long 		m_uContentRangeFrom;                // Range的开始位置
    /**
     * Exclusive end in requests: BuildHttpHeader writes To-1 as the last byte. All-ones or 0 means
     * no upper bound.
     */
    private long 		m_uContentRangeTo;                  // Range的结束位置
    private long 		m_uFileLength;                      // 文件长度
    /**
     * Counts body bytes passed to ProcessHttpBody; the offset of the next chunk is
     * m_uContentRangeFrom plus this value.
     */
    private long 		m_uBodyDownload;                    // 已经下载的大小
    private eHttpSocketState m_state;                       // 当前处于的请求状态
    private String     	m_strNewLocation;                   // 新的url地址(位置重新定向)
    private String 		m_strContentType;
    /**
     * Volatile so a read through GetShutdownReason sees the latest value written by Disconnect
     * without locking.
     */
    private volatile int m_nShutdownReason;
    private int 		m_nShutdownAPIReason;
    private String     	m_strHostIp;                        // 解析的ip地址
    private CTickCounter m_tickPending;                     // 等待请求的时间计时器
    private boolean     m_bConnected;                       // 连接标志
    private CTickCounter m_tickConnect;                     // 连接时间计时器
    private CTickCounter m_tickRequest;                     // 发送请求时间计时器
    private CTickCounter m_tickRequestTotal;                // 从连接到接收完http响应头的计时器
    private CTickCounter m_tickState;                       // 当前请求响应状态时间计时器
    private String  m_strHttpVerb;                          // 请求方法
    private String  m_strHttpHeader;                        // 请求的http头部
    private String  m_strUserAgent;                         // 请求的User-Agent头
    private String  m_strRefer;                             // 请求的ref头
    private String  m_strOriginalURL;                       // 原始请求的地址
    /**
     * Holds request text not yet written; OnSend retries from here after a partial write, and
     * OnRedirect queues the new request here.
     */
    private StringBuffer m_vecSendBuffer;                   // 发送data的BUFFER
    /**
     * Accumulates header text across reads, so a header split over several reads is reparsed as a
     * whole; more than 64K chars makes ProcessHttpHeader give up with 20501.
     */
    private StringBuffer m_vecRecvBuffer;                   // 接收data的BUFFER
    /**
     * Milliseconds; 0 (the constructor default) disables the checks in Ontimer. The same applies
     * to m_nSendTimeout.
     */
    private long        m_nReceiveTimeout;                  // 接收数据的超时时间
    private long        m_nSendTimeout;                     // 发送数据的超时时间
    private int 		m_nTaskID;                          // 任务id
    private int 		m_nCID;                             // 连接id
    private boolean     m_bSockReady;                       // Socket准备状态(可发或者可收数据了)
    private boolean     m_bHttpRange;                       // 存在Range
    private long        m_nMaxBodyLength;                   // 最大body长度
    /**
     * Set by SyncStopHttp so that OnClose does not drain the rest of the data from a socket that
     * was closed on purpose.
     */
    private boolean       m_active_close;

    // 重定向
    private int 	    m_nRedirectDepth;                   // 重定向的深度
    private boolean     m_bEnableAutoRedirect;              // 是否允许自动重定向
    private long        m_nConnectTimeout;                  // 连接超时时间(毫秒)

    /**
     * Read only by BuildTFWHttpHeader, where it selects "Proxy-Connection: keep-alive" instead of
     * "Connection: Close".
     */
    private boolean     m_bProxyKeepAlive;                  // 使用复用的链接
    /**
     * Cookie name to value as received in Set-Cookie; a repeated name keeps the last value.
     * BuildHttpHeader joins the entries into one Cookie header.
     */
    private HashMap<String, String> m_mapCookies;           // 存放cookie
    private eConnState  m_eConnectionState;                 // 当前连接状态
    private CHttpHeader m_httpHeader;                       // 解析头部
   
	private TaskMgr m_taskMgr;                              // 任务管理器   
    private CAsyncNetwork m_NetMgr;
   
    // TFW
    private boolean     m_bTFW;
    /**
     * Number of TFW body bytes already decoded; DecodeData uses it as the stream position, so the
     * XOR key stays aligned across chunks.
     */
    private long 		m_i64RecvLen;
    private String 		m_strTFWIp;
    
    // SOCK4/5
    private int 		m_nProxyType;
    private int 		m_nProxyAuthType;
    private String      m_strProxyHost;
    private String      m_strProxyUser;
    private String      m_strProxyPassword;
    private int 		m_nProxyPort;
    private boolean     m_bProxy;
    //限速状态
    private boolean m_bLimitState;
    //新方式接收数据使用 buffer
    final int m_buffeLen = 96 * 1024;//96K
    /**
     * Staging area for received bytes: Receive appends at m_buffeCur and advances it, and
     * ProcessHttpBody resets m_buffeCur to 0 once the staged bytes have been delivered.
     */
    final byte[] m_httpBuffer = new byte[m_buffeLen];
    int m_buffeCur = 0;
    
    /**
     * Reused by every Receive, so one read is at most 64K. The batching in OnReceive holds data
     * only while fewer than 32K bytes are staged, so staged bytes plus one read (under 32K + 64K)
     * still fit the 96K staging array.
     */
    ByteBuffer	  m_r_buff = ByteBuffer.allocate(1024*64);

    /**
     * Fetches the task-manager and network-manager singletons up front; Init fetches them again if
     * either was null.
     */
    public CHttpSocket()
    {
        m_strURL = new String();
        m_strHostName = new String();
        m_strURLPath = new String();                        // 路径信息
        m_nSendTimeout = 0;                                 // 发送数据的超时时间
        m_nReceiveTimeout = 0;                              // 接收数据的超时时间
        m_uBodyDownload = 0;                                // 已经下载的长度
        m_strHostIp = new String();

        m_nRedirectDepth = 0;
        m_bEnableAutoRedirect = true;
        // 30 seconds in milliseconds, checked by Ontimer while the state is eHttpConnecting.
        m_nConnectTimeout = (long)(30 * 1000);
        m_bHttpRange = true;
        m_nMaxBodyLength = 1024 * 1024;

        m_tickPending = new CTickCounter();
        m_tickConnect = new CTickCounter();
        m_tickRequest = new CTickCounter();
        m_tickRequestTotal = new CTickCounter();
        m_tickState = new CTickCounter();

        m_strHttpVerb     = "GET";                          // 通讯方式
        m_strHttpHeader   = new String();
        m_strUserAgent    = new String();
        m_strRefer        = new String();
        m_strOriginalURL  = new String();
        
        m_vecSendBuffer   = new StringBuffer();
        m_vecRecvBuffer   = new StringBuffer();

        m_active_close    = false;
        m_bProxyKeepAlive = false;

        m_httpHeader      = new CHttpHeader();
        m_state = eHttpSocketState.eHttpInvalid;

        m_mapCookies      = new HashMap<String, String>();

        m_eConnectionState = eConnState.eConnInit;

        m_taskMgr = Engine.getTaskMgrInstance();
        m_NetMgr = Engine.getNetworkMgrInstance();
        
        m_bLimitState = false;
        
        m_bTFW = false;
        m_i64RecvLen = 0;
        m_strTFWIp = new String();
        m_nProxyType = 0;
        m_nProxyAuthType = 0;
        m_strProxyHost = new String();
        m_strProxyUser = new String();
        m_strProxyPassword = new String();
        m_nProxyPort = 0;
        m_bProxy = false;
    }
    // 初始化
    public boolean Init(String strUrl, long uFileLength, int nTaskID, int nCID, boolean bTFW)
    {
        boolean bReturn = false;
        m_uFileLength = uFileLength;
        m_nTaskID = nTaskID;
        m_nCID = nCID;

        m_strURL = strUrl;
        // Redirects overwrite m_strURL, so the first URL is kept here for GetOriginalURL.
        m_strOriginalURL = m_strURL;
        m_bTFW = bTFW;

        // 在初始化的时候取得
        if(m_taskMgr == null) {
            m_taskMgr = Engine.getTaskMgrInstance();
        }
        if(m_NetMgr == null) {
            m_NetMgr = Engine.getNetworkMgrInstance();
        }

        if((m_taskMgr == null) || (m_NetMgr == null)) {
        	if(Base.openlog) {
            	QHLogger.warning("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " Http Init error");
            }
        }

        // 从url中取得ip，port和请求资源定位符
        try
        {
            // On a malformed URL only a log line is written, and host, path and port keep their
            // earlier values.
            URL url = new URL(strUrl);
            m_strHostName = url.getHost();
            m_strURLPath = url.getPath();
            // Only the path is URL-encoded; the raw query is appended afterwards unchanged.
            m_strURLPath = Base.Utf8URLencode(m_strURLPath);
            m_uServerPort = url.getPort();
            String requestStr = url.getQuery();
            if(requestStr != null) {
                m_strURLPath = m_strURLPath + "?" + requestStr;
            }
        }
        catch (MalformedURLException e)
        {
        	if(Base.openlog) {
        		StringWriter sw = new StringWriter();
        		PrintWriter pw = new PrintWriter(sw);
        		e.printStackTrace(pw);
        		QHLogger.severe("CHttpSocket Init error:" + sw.toString());
            }
        }
        if(m_uServerPort == -1) {
            m_uServerPort = 80;
        }

        // 给httpheader赋值 (with the port, for relative redirects)
        m_httpHeader.SetRequestHost(m_uServerPort == 80 ? m_strHostName : m_strHostName + ":" + m_uServerPort);
        // 设置为初始状态
        SetHttpState(eHttpSocketState.eHttpInit);

        // 建立socket
        if(!m_NetMgr.AsyncCreateTCPSocket(this))
        {
            Disconnect(20102, 0);
        }
        else {
            // The staging buffer is emptied only when the socket was created.
            m_buffeCur = 0;
            bReturn = true;
        }

        return bReturn;
    }
    // 断开
    public boolean Disconnect(int nReason, int nErrorCode)
    {
    	if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " Disconnect reason:" + nReason + " api_error:" + nErrorCode);
        }
    	
    	//在关闭前，先处理完body
		if(m_buffeCur > 0 && m_state == eHttpSocketState.eHttpRecvBody)
		{
			byte[] data = new byte[m_buffeCur];
			if(m_buffeCur <= m_httpBuffer.length)
			{
				System.arraycopy(m_httpBuffer, 0, data, 0, m_buffeCur);
				ProcessHttpBody(data, m_buffeCur);
			}
		}
    	
        Close();
        // A connection whose connect never completed may still be in the network manager's pending
        // list.
        if(m_eConnectionState != eConnState.eConnComplete) {
            m_NetMgr.RemoveFromPendingList(this);
        }
        SetConnState(eConnState.eConnClosed);
        SetHttpState(eHttpSocketState.eHttpInvalid);
        m_bConnected = false;
        m_bSockReady = false;

        m_nShutdownReason = nReason;
        m_nShutdownAPIReason = nErrorCode;
        m_taskMgr.NotifyHttpError(m_nTaskID, m_nCID, nReason);
        return true;
    }
    // 返回pending状态
    public boolean IsPending() {
        return (m_eConnectionState == eConnState.eConnPending);
    }
    // 返回tfw标志
    public boolean IsTFW() {
        return (m_bTFW);
    }
    // 返回是否处于半连接状态
    public boolean IsHalfOpen() {
        return (m_eConnectionState == eConnState.eConnHalf);
    }
    // 设置用户的agent
    public boolean SetUserAgent(String szAgent)
    {
        m_strUserAgent = szAgent;
        return true;
    }
    // 设置新的refer
    public boolean SetReferer(String szReferer)
    {
        m_strRefer = szReferer;
        return true;
    }
    // 解析cookies
    public boolean UpdateCookies(String szCookie)
    {
        // Input of length 0 or 1 is ignored. For "a=1; path=/; b=x=y", the entries a→1 and b→"x=y"
        // are stored; path is skipped and the split stops at the first '='. Attribute names are
        // compared in lower case but stored in their original case.
        if (szCookie.length() > 1) {
            String strCookie = szCookie.trim();
            String[] pieces = strCookie.split(";");

            for(int i = 0; i < pieces.length; i++) {
                if(pieces[i] == null) {
                    continue;
                }
                // Pieces longer than 2048 chars, pieces without '=', and pieces with an empty name
                // or value are skipped.
                if(pieces[i].length() > 2048) {
                    continue;
                }
                String[] ips = pieces[i].trim().split("=", 2);
                if(ips.length != 2) {
                    continue;
                }
                if(ips[1] == null || ips[0] == null) {
                    continue;
                }
                String s = ips[0].toLowerCase();
                if(s.length() == 0 || ips[1].length() == 0 ||
                        Base.equals(s, "expires") ||
                        Base.equals(s, "path") ||
                        Base.equals(s, "domain")) {
                    continue;
                }
                m_mapCookies.put(ips[0], ips[1]);
            }
        }
        return true;
    }
    // 设置最大的body长度
    public boolean SetMaxBodyLength(long uMaxBodySize)
    {
        m_nMaxBodyLength = uMaxBodySize;
        return true;
    }
    // 得到最大的body长度
    public long GetMaxBodyLength()
    {
        return  m_nMaxBodyLength;
    }
    // 是否允许重定向
    public boolean SetEnableRedirect(boolean bEnable)
    {
        m_bEnableAutoRedirect = bEnable;
        return true;
    }
    // 连接
    public void AsyncConnect(String strIpAddress)
    {
    	if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " AsyncConnect:" + strIpAddress);
        }

        // 如果是tfw,就把port改掉
        if(m_bTFW) {
            m_strTFWIp = strIpAddress;
            m_uServerPort = 80;
        }

        m_strHostIp = strIpAddress;
        // 如果是代理，重新设置端口
        if(m_bProxy) {
            m_uServerPort = m_nProxyPort;
        }

        // 创建链接地址，用于connect
        if(Base.InetSocketAddressBlock){
        	m_inetSocketAddress = new InetSocketAddress(strIpAddress, m_uServerPort);
        }else{
            long time = 0;
            // On Android versions up to 10 the address construction is timed; if it takes longer
            // than 3 seconds, the global flag is set so that later sockets use the string
            // constructor.
            if(Base.Android_OSVersion<=10){
            	time = System.currentTimeMillis();// android 2.2系统中该API非常耗时
            }
        	String[] ips = strIpAddress.split("\\.");
            // An address that does not have four dot-separated parts is logged and the method
            // returns without connecting or disconnecting, leaving the state unchanged.
            if(ips.length != 4) {
            	if(Base.openlog) {
                    QHLogger.severe("AsyncConnect host ip error");
                }
                return;
            }
            byte[] aip = new byte[4];
            for(int k=0; k<4; k++) {
                // For example, "192" becomes (byte)-64, which getByAddress treats as the unsigned
                // octet 192.
                aip[k] = (byte)(Integer.parseInt(ips[k]) & 0xff);
            }
            try {
				m_inetSocketAddress = new InetSocketAddress(InetAddress.getByAddress(aip), m_uServerPort);
			}catch (UnknownHostException e) {
				if(Base.openlog) {
	        		StringWriter sw = new StringWriter();
	        		PrintWriter pw = new PrintWriter(sw);
	        		e.printStackTrace(pw);
	        		QHLogger.severe("AsyncConnect getByAddress  exception!" + sw.toString());
	            }
			}
            if(Base.Android_OSVersion<=10 && (System.currentTimeMillis() - time) > 3000){
            	 if(Base.openlog) {
                     QHLogger.severe("AsyncConnect Base.InetSocketAddressBlock set to true");
                 }
            	Base.InetSocketAddressBlock = true;
            }
        }
        // 异步方式连接
        m_NetMgr.AsyncConnect(this);
    }
    // 同步关闭链接
    public boolean SyncStopHttp()
    {
        boolean bReturn = false;

        if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " SyncStopHttp begin");
        }

        //标记该连接已经主动关闭
        m_active_close = true;
        CTickCounter tick = new CTickCounter();

        bReturn = m_NetMgr.SyncCloseSocket(this);
        if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " SyncStopHttp end tick:" + tick.GetTick());
        }

        return bReturn;
    }
    // 释放变量
    public boolean Release()
    {
        m_tickState.Reset();
        return true;
    }
    // 异步下载
    public boolean AsyncStartDownload(long uStatPosition, long uEndPosition, boolean bRangeDownload)
    {
        boolean bReturn = false;

        if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " AsyncStartDownload From:" +uStatPosition + " To:" + uEndPosition);
        }
        // 保存下载的起始、终止点
        m_uContentRangeFrom = uStatPosition;
        m_uContentRangeTo = uEndPosition;
        // 建立http头部
        if(!BuildHttpHeader())
        {
            if(Base.openlog) {
                QHLogger.warning("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " AsyncSendMsg BuildHttpHeader failed!");
            }
            Disconnect(20401, 0);
        }
        else
        {
            // 发送异步数据
            if(Base.openlog) {
                QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " AsyncSendMsg AsyncSendMsg:");
            }
            bReturn = m_NetMgr.AsyncSendMsg(this, m_strHttpHeader.getBytes());
            if(!bReturn) {
                if(Base.openlog) {
                    QHLogger.warning("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " AsyncSendMsg AsyncSendMsg failed!");
                }
                Disconnect(20102, 0);
            }
        }
        return bReturn;
    }
    // 创建http头
    private boolean BuildHttpHeader()
    {
        // TFW和非tfw都使用get请求
        if(m_bTFW) {
            return BuildTFWHttpHeader(); 
        }

        m_strHttpHeader = "";
        if(m_strURLPath.length() == 0) {
            m_strURLPath = "/";
        }
        
        // Without a proxy the request line carries only the path; through a proxy it carries the
        // full URL.
        if(m_bProxy == false) {
            m_strHttpHeader += String.format("%s %s HTTP/1.1\r\n", m_strHttpVerb, m_strURLPath);
        }
        else {
            m_strHttpHeader += String.format("%s %s HTTP/1.1\r\n", m_strHttpVerb, m_strURL);
        }
        m_strHttpHeader += String.format("Accept: */*\r\n");
 
        if(m_strUserAgent.length() > 0) {
            m_strHttpHeader += String.format("User-Agent: %s\r\n", m_strUserAgent);
        }
        else {
            m_strHttpHeader += String.format("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)\r\n");
        }

        m_strHttpHeader += String.format("Host: %s\r\n", m_strHostName);

        // A Range header is sent only for a bounded end and a start above 0. For example,
        // From=1000000 and To=2000000 gives a span of 1000000, which is over 32K, so the header is
        // "bytes=1000000-1999999". A span of 32K or less gets the open form "bytes=1000000-", and
        // From=0 gets no Range at all.
        if((m_uContentRangeTo != 0xFFFFFFFFFFFFFFFFL) && (m_uContentRangeTo != 0) && (m_uContentRangeFrom > 0))
        {
            if(m_bHttpRange && ((m_uContentRangeTo - m_uContentRangeFrom) > 32*1024)) {
                m_strHttpHeader += String.format("Range: bytes=%d-%d\r\n", m_uContentRangeFrom, (m_uContentRangeTo - 1));
            }
            else {
                m_strHttpHeader += String.format("Range: bytes=%d-\r\n", m_uContentRangeFrom);
            }
        }
        m_strHttpHeader += String.format("Connection: Close\r\n");
        if(m_strRefer.length() > 0) {
            m_strHttpHeader += String.format("Referer: %s\r\n", m_strRefer);
        }
       
         // Produces "a=1; b=2", with the entries in HashMap iteration order.
         if(m_mapCookies.size() > 0) {
            Iterator iter = m_mapCookies.entrySet().iterator();
            String szCookie = new String();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                if(szCookie.length() > 0) {
                    szCookie += "; ";
                }
                String key = (String)entry.getKey();
                String val = (String)entry.getValue();
                szCookie = szCookie +key +"=";
                szCookie = szCookie +val;
            }
            m_strHttpHeader += String.format("Cookie: %s\r\n", szCookie);
        }
        
        m_strHttpHeader += String.format("Cache-Control: no-cache\r\n");
        m_strHttpHeader += String.format("\r\n");
        return true;
    }

    // 创建TFW的http头，url和range经过base64后填入cookie字段，Host为随机域名
    private boolean BuildTFWHttpHeader()
    {
        m_strHttpHeader = "";
        m_strHttpHeader += String.format("%s /%d%d.html HTTP/1.1\r\n", m_strHttpVerb , Base.GetTickCount(),m_nCountHttpNum++);
        m_strHttpHeader += String.format("Accept: */*\r\n");
      
        if (m_strUserAgent.length() > 0) {
            m_strHttpHeader += String.format("User-Agent: %s\r\n", m_strUserAgent);
        }
        else {
            m_strHttpHeader += String.format("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)\r\n");
        }
        String data = new String();
        Random random = new Random(System.currentTimeMillis());
        
        int len = (random.nextInt())%5 + 7;
        for(int i=0; i<len; i++) {
            data += (char)((random.nextInt())%13 + 13 + 'a');
        }   
        data += ".com";
        m_strHttpHeader += String.format("Host: %s\r\n", data);
        // 先把url和range经过base64后，分别填入cookie字段中
        String szcookie = "Cookie: MQHPUQWE=";
        szcookie += Base64.encode(m_strURL.getBytes());
        szcookie += ";";
        String szRange = "";
        if((m_uContentRangeTo != 0xFFFFFFFFFFFFFFFFL) && (m_uContentRangeTo != 0)) {
            szRange = String.format("Range: bytes=%d-%d", m_uContentRangeFrom, (m_uContentRangeTo - 1));
        }
        else {
            szRange = String.format("Range: bytes=%d-", m_uContentRangeFrom);
        }
        szcookie += "NRHPRASD=";  
        szcookie += Base64.encode(szRange.getBytes());
        szcookie += ";";
        m_strHttpHeader += String.format("%s\r\n", szcookie);

        if(m_bProxyKeepAlive){
            m_strHttpHeader += String.format("Proxy-Connection: keep-alive\r\n");
        }
        else {
            m_strHttpHeader += String.format("Connection: Close\r\n");
        }

        if(m_strRefer.length() > 0) {
            m_strHttpHeader += String.format("Referer: %s\r\n", m_strRefer);
        }

        m_strHttpHeader += String.format("Cache-Control: no-cache\r\n");
        m_strHttpHeader += String.format("\r\n");
        return true;
    }
    // 收数据。xor解密
    private int DecodeData(byte[] data, int len)
    {
        if(!m_bTFW) {
            return 0;
        }
        
        long i = m_i64RecvLen;
        String szKey = new String();
        szKey = m_httpHeader.GetKeyString();
        
        // 密钥必须是32个十六进制字符
        if(szKey.length() != 32)
        {
            QHLogger.severe("DecodeData error, key length:" + szKey.length());
            return -1;
        }
        
        // 用key异或解密数据
        byte[] bs = Base.hexStringToBytes(szKey);
        int index = 0;
        for(index=0; index<len; index++) {
            data[index] ^= bs[(int)((i+index)%16)];
        }

        // 记录已经收取的数据长度
        m_i64RecvLen += len;
        return len;
    }
    // 得到长度
    public long GetContentLength() {
        return m_httpHeader.IsCompleteHeader() && m_httpHeader.HaveContentLength() ? m_httpHeader.GetContentLength() : 0;
    }
    // 得到http状态码
    public int GetHttpCode() {
        return m_httpHeader.IsCompleteHeader() ? m_httpHeader.GetStatusCode() : 0;
    }
    // 得到302层数
    public int GetRedirectDepth() {
        return (m_nRedirectDepth);
    }
    /**
     * Delivers staged body bytes and leaves the pending list first. Later calls return early once
     * m_bStop is set at the end.
     */
    public void OnClose(int nErrorCode)
    {
    	if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " OnClose");
        }		
		//在关闭前，先处理完body
		if(m_buffeCur > 0 && m_state == eHttpSocketState.eHttpRecvBody)
		{
			byte[] data = new byte[m_buffeCur];
			if(m_buffeCur <= m_httpBuffer.length)
			{
				System.arraycopy(m_httpBuffer, 0, data, 0, m_buffeCur);
				ProcessHttpBody(data, m_buffeCur);
			}
		}
    	
        if(m_eConnectionState != eConnState.eConnComplete) {
            m_NetMgr.RemoveFromPendingList(this);
        }

        if(m_bStop) {
            return;
        }

		//收包中服务器主动关闭连接时，收完剩余的数据
		if( !m_active_close && nErrorCode==0 && m_buffeCur==0 && m_state == eHttpSocketState.eHttpRecvBody)
		{
			int ndata = 64*1024;//仅保底，无意义
			byte[] header = new byte[ndata];//64K 收包的缓冲区
			while(ndata>0)
			{
				ndata =Receive(header);
				if(ndata > 0 && ProcessHttpBody(header, ndata) == -1)
				{
					break;
				}
			}
			
			// Reports a short body when the range end or the file length has not been reached, or
			// when nothing arrived. For example, From=0, file length 1000 and 600 bytes downloaded
			// gives 600 < 1000, so NotifyHttpBlock is called.
			if((m_uContentRangeTo > 0 && ((m_uContentRangeFrom + m_uBodyDownload) <= m_uContentRangeTo)) || 
					(m_uFileLength > 0 && (m_uContentRangeFrom + m_uBodyDownload) < m_uFileLength) || m_uBodyDownload == 0)
			{
				//检测是否出现半包，如果出现，则通知
				m_taskMgr.NotifyHttpBlock(m_nTaskID, m_nCID, 0);
			}
		}

        if(!m_bConnected) {
            m_tickConnect.Stop();
            m_tickPending.Stop();
            m_tickRequestTotal.Stop();
        }
        // The previous state is saved before it is set to invalid. Disconnect runs only if the
        // socket was still active, because an earlier Disconnect already set eHttpInvalid and
        // reported its own reason; this avoids a second report.
        eHttpSocketState preState = m_state;
        
        SetConnState(eConnState.eConnClosed);
        SetHttpState(eHttpSocketState.eHttpInvalid);
        m_bConnected = false;
        m_bSockReady = false;
        
        if(preState != eHttpSocketState.eHttpInvalid)
            Disconnect(20305, nErrorCode);
        m_bStop = true;
    }
   
    // 连接上
    public void OnConnect(int nErrorCode)
    {
    	if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " OnConnect");
        }

        if(m_bStop) {
            return;
        }

        m_tickConnect.Stop();
        SetConnState(eConnState.eConnComplete);
        m_NetMgr.RemoveFromPendingList(this);
        m_NetMgr.StartPendingConnection();

        if(nErrorCode != 0) {
            Disconnect(20303, nErrorCode);
        }
        else {
            m_bConnected = true;
            SetHttpState(eHttpSocketState.eHttpConnected);
            if(m_nRedirectDepth == 0) {
                m_taskMgr.NotifyHttpConnect(m_nTaskID, m_nCID);
            }
        }
    }

    // 接收数据处理
    public int OnReceive(int nErrorCode)
    {
		if(m_bStop){
			return 0;
		}
        int nLen = 0;
		try
		{
	        //收取数据  
	        int nRet = Receive(m_httpBuffer);
			
			//新方式，分两种情况讨论，1.未超过阈值 2.已超过阈值
			if(Base.natModel == 4 && m_state == eHttpSocketState.eHttpRecvBody && m_buffeCur<(1024*32) && nRet>0  && ((m_uBodyDownload+m_buffeCur)!=m_uContentLength) && nRet>0 && (m_tickState.GetTick()<500))
			{
				return nRet;
			}
				
	        // Receive returns -1 at end of stream or when the staging array is full, -2 on an
	        // exception and 0 when no bytes were read; each of these disconnects with 20301.
	        if(nRet <= 0) {
	            Disconnect(20301, nRet);
	            return -1;
	        }
			else
			{
				// nLen starts as all staged bytes, and nRet is reused as the count of header bytes
				// to skip.
				nLen = m_buffeCur;
				// 头部长度，非头部状态时为0
				nRet = 0;
				
	            //处理头部
	            if(m_state == eHttpSocketState.eHttpRecvHeader) {
	                int headLen = -1;
					byte k06[] =null;
					k06 = new String("\r\n\r\n").getBytes();	
					int l06 = k06.length;
					// Looks for CR LF CR LF in the staged bytes. For example, with the terminator
					// starting at index 196, headLen is 196 and headend is 200.
					for(int i=0; i<=nLen-l06; i++)
					{
						if(m_httpBuffer[i] == k06[0] && m_httpBuffer[i+1] == k06[1] && m_httpBuffer[i+2] == k06[2] && m_httpBuffer[i+3] == k06[3])
						{
							headLen = i;
							break;						
						}
					}

					int headend = 0;
					Charset chrset = Charset.forName("UTF-8");
					
					// Only the bytes up to and including the terminator are decoded as UTF-8 and
					// parsed.
					if(headLen > -1)
					{
						headend = headLen+4;
						ByteBuffer bb = ByteBuffer.allocate(headend);
						bb.put(m_httpBuffer, 0, headend);//取相应的数据
						bb.flip();
					    CharBuffer cb= chrset.decode(bb) ;
						//处理头
		                nRet = ProcessHttpHeader(cb.array(), cb.array().length);

						// When the parser's result is 0 or less, 4 or more, or the state is not
						// body, the body is taken to start right after the terminator.
						if(nRet<=0 || nRet>=l06 || m_state != eHttpSocketState.eHttpRecvBody)
						{
							nRet = headend;
						}						
					}
					else
					{
                        // Without a terminator, more than 10K staged bytes disconnects. Otherwise
                        // all the bytes count as header and stay staged, because m_buffeCur is not
                        // reset outside body state.
                        if(nLen>10*1024) {
                            Disconnect(20301, nLen);
                            if(Base.openlog) {
                                QHLogger.severe("TaskID:["+m_nTaskID+"] OnReceive headLen error len:"+nLen);
                            }
                            return -1;
                        }
                        else {
                        	nRet = nLen;
                        }
					}
					
	                if(m_state == eHttpSocketState.eHttpRecvBody)
					{
						// Resets the staging position only; the body bytes after the header are
						// still in the array and are copied out below before any later read
						// overwrites them.
						m_buffeCur = 0;
					}
	                
	                if(Base.openlog) {
                        QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+m_nCID + " ProcessHttpHeader:" + m_state);
                    }
	            }

				// Leaves the body byte count of this read. For example, with 1000 bytes staged and
				// a header ending at 200, 800 bytes are copied from offset 200.
				nLen -= nRet;
				if(nLen<0 && Base.openlog) {
					QHLogger.severe("TaskID:["+m_nTaskID+"] ProcessHttpHeader error headLen:"+nRet+"nRet:"+nLen+"length:"+m_httpBuffer.length);
				}

				//将已收取的数据通知任务管理器
				if(m_state == eHttpSocketState.eHttpRecvBody && nLen > 0)
				{
					byte[] data = new byte[nLen];
					//当 nRet=0 时，偏移量为0
					if( nRet + nLen <= m_httpBuffer.length && nRet>=0 )
					{
						System.arraycopy(m_httpBuffer, nRet ,data, 0, nLen);
		                if (ProcessHttpBody(data, nLen) == -1) {
		                    if(Base.openlog) {
		                        QHLogger.severe("TaskID:["+m_nTaskID+"] OnReceive ProcessHttpBody error");
		                    }
		                	Disconnect(20301, nLen);
		                	return -1;
		                }
		            }else if(Base.openlog) {
						QHLogger.severe("TaskID:["+m_nTaskID+"] OnReceive headLen:"+nRet+"nRet:"+nLen+"length:"+m_httpBuffer.length);
					}
				}
			}
		}catch (OutOfMemoryError e){
			Base.cacheSizeLimit=3*1024*1024;
			Base.NetworkLimitSpeed = 512;
			if(Base.openlog) {
	            QHLogger.severe("OnReceive OutOfMemoryError");
	        }
			nLen = -1;
		}
		//复位tick
		m_tickState.Start();
        return nLen;
    }
    // 处理http头部
    private int ProcessHttpHeader(char[] bHttpHeader, int nRet)
    {
    	if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " ProcessHttpHeader");
        }
        // 将头部设置到缓冲区中
        m_vecRecvBuffer.append(bHttpHeader, 0, nRet);
        
        // 判断是不是http的头
        if((m_vecRecvBuffer.length() > 5) && !((m_vecRecvBuffer.substring(0, 5)).equalsIgnoreCase("HTTP/")))
        {
            Disconnect(20501, 0);
        }
        else if(!m_httpHeader.ParseHttpHeader(m_vecRecvBuffer.toString().toCharArray(), m_vecRecvBuffer.length())) {
            // 解析http的头
            Disconnect(20501, 0);
        }
        else if(!m_httpHeader.IsCompleteHeader()) {
            // 不完整的头部。超过一定的长度，也断开链接
            if(m_vecRecvBuffer.length() > 64*1024) {
                Disconnect(20501, 0);
            }
            else {
                nRet = 0;
            }
        }
        else
        {
            m_uContentLength = m_httpHeader.GetContentLength();
            if((m_httpHeader.GetStatusCode() == 206) && m_httpHeader.HaveContentLength()) {
                m_uContentRangeFrom = m_httpHeader.GetRangeFrom();
                m_uContentRangeTo = m_httpHeader.GetRangeTo();
            }

            m_strNewLocation = m_httpHeader.GetLocationString();
            m_strContentType = m_httpHeader.GetContentTypeString();

            m_tickRequestTotal.Stop();
            m_tickRequest.Stop();

            // 200, 206, 301, 302, 303, 304 and 307 are accepted. A 407 is only reported to the
            // task manager, without a state change or disconnect; any other status disconnects
            // with its code as the API error.
            if((m_httpHeader.GetStatusCode() != 200) && (m_httpHeader.GetStatusCode() != 206) &&
               (m_httpHeader.GetStatusCode() != 301) && (m_httpHeader.GetStatusCode() != 302) &&
               (m_httpHeader.GetStatusCode() != 303) && (m_httpHeader.GetStatusCode() != 304) &&
               (m_httpHeader.GetStatusCode() != 307))
            {
                if(m_httpHeader.GetStatusCode() == 407) {
                    // 代理认证
                    m_taskMgr.NotifyHttpHeader(m_nTaskID, m_nCID, m_httpHeader.GetStatusCode());
                }
                else {
                    Disconnect(20502, m_httpHeader.GetStatusCode());
                }
            }
            else
            {
                SetHttpState(eHttpSocketState.eHttpRecvBody);
                m_taskMgr.NotifyHttpHeader(m_nTaskID, m_nCID, m_httpHeader.GetStatusCode());
                
                // Only 301, 302 and 303 are followed; 304 and 307 stay in body state with no
                // redirect. Only the first Set-Cookie value is read.
                if((m_httpHeader.GetStatusCode() == 301) || 
                   (m_httpHeader.GetStatusCode() == 302) ||
                   (m_httpHeader.GetStatusCode() == 303)) {
                    m_nRedirectDepth++;

                    if(m_nRedirectDepth >= 10) {
                        Disconnect(20503, 0);
                        return nRet;
                    }

                    if(m_httpHeader.GetLocationString().length() <= 0) {
                        Disconnect(20505, 0);
                        return nRet;
                    }
                    // 解析cookies
                    String[] setCookies = new String[1];
                    if(m_httpHeader.GetFieldValues("Set-Cookie", setCookies)) {
                        UpdateCookies(setCookies[0]);
                    }
                    
                    if(!m_bEnableAutoRedirect) {
                        m_taskMgr.NotifyHttpHeader(m_nTaskID, m_nCID, m_httpHeader.GetStatusCode());
                        Disconnect(20502, m_httpHeader.GetStatusCode());
                        return nRet;
                    }
                    OnRedirect();
                }
                else if((m_httpHeader.GetStatusCode() == 200) ||
                        (m_httpHeader.GetStatusCode() == 206)) {
                    m_nRedirectDepth = 0;
                }

                // 记录transferCoding
                String szTransferCoding = m_httpHeader.GetTransferCodingString();
                String szContentEnciding = m_httpHeader.GetContentEncoding();
                // Chunked or gzip bodies are rejected with 20506, except while a redirect is in
                // progress (depth above 0).
                if((szTransferCoding.startsWith("chunked") || szContentEnciding.startsWith("gzip")) && (m_nRedirectDepth == 0)) {
                    Disconnect(20506, 0);
                }
                else {
                    // 计算本次数据中http头部的长度
                	int T = m_vecRecvBuffer.length();
                	// This is the part of the header that lies in this call's input. For example,
                	// a 300-char header with 200 chars from an earlier call gives T=300 and
                	// nRet=100, so the result is 300 - (300 - 100) = 100.
                	nRet = m_httpHeader.GetHeaderLength() - (T-nRet);
                }               
            }
        }
        return nRet;
    }
    // 重定向
    private boolean OnRedirect()
    {
        // 完整解析url
        boolean bReturn = false;

        String szLocation = m_httpHeader.GetLocationString();
        // 不支持重定向到https地址
        if(szLocation.toLowerCase().startsWith("https:")) {
            Disconnect(20103, 0);
            return bReturn;
        }

        if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " OnRedirect:" + szLocation);
        }

        bReturn = true;
        m_strHttpHeader = "";
        m_vecSendBuffer.delete(0, m_vecSendBuffer.length());
        m_vecRecvBuffer.delete(0, m_vecRecvBuffer.length());
        m_httpHeader.ResetValue();

        m_NetMgr.CloseSocke(this);

        m_buffeCur = 0;
        try
        {
            URL url = new URL(szLocation);
            m_strURL = szLocation;
            m_strHostName = url.getHost();
            m_strURLPath = url.getPath();
            // Temporarily set to the host name; it is replaced by a numeric IP below or by OnDns.
            m_strHostIp = m_strHostName;
            m_strURLPath = Base.Utf8URLencode(m_strURLPath);
            m_uServerPort = url.getPort();
            String requestStr = url.getQuery();
            if(requestStr != null) {
                m_strURLPath = m_strURLPath + "?"+ requestStr;
            }
        }
        catch (MalformedURLException e) 
        {
        	if(Base.openlog) {
        		StringWriter sw = new StringWriter();
        		PrintWriter pw = new PrintWriter(sw);
        		e.printStackTrace(pw);
        		QHLogger.severe("CHttpSocket OnRedirect error:" + sw.toString());
            }
        }
        if(m_uServerPort == -1) {
            m_uServerPort = 80;
        }

        m_httpHeader.SetRequestHost(m_uServerPort == 80 ? m_strHostName : m_strHostName + ":" + m_uServerPort);

        m_strURL = szLocation;          // 302新的url地址

        // 建立socket
        if(!m_NetMgr.CreateTCPSocket(this)) {
            Disconnect(20102, 0);
            bReturn = false;
        }
        else
        {
            // The request is built before TFW or proxy settings replace host and port, so it still
            // names the redirect target.
            BuildHttpHeader();
            m_vecSendBuffer.append(m_strHttpHeader.toCharArray());

            if(m_bTFW)  {
                m_strHostName = m_strTFWIp;
                m_uServerPort = 80;
            }
            if(m_bProxy) {
                m_strHostName = m_strProxyHost;
                m_uServerPort = m_nProxyPort;
            }

            // A dotted-quad host is connected to directly. Any other host goes through
            // asynchronous DNS, whose result arrives in OnDns.
            if(m_strHostName.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
            {
                m_strHostIp = m_strHostName;
                String[] ips = m_strHostIp.split("\\.");
                byte[] aip = new byte[4];
                for(int k=0; k<4; k++) {
                    aip[k] = (byte)(Integer.parseInt(ips[k]) & 0xff);
                }
                try {
					m_inetSocketAddress = new InetSocketAddress(InetAddress.getByAddress(aip), m_uServerPort);
				}catch (UnknownHostException e) {
					if(Base.openlog) {
		        		StringWriter sw = new StringWriter();
		        		PrintWriter pw = new PrintWriter(sw);
		        		e.printStackTrace(pw);
		        		QHLogger.severe("OnRedirect getByAddress  exception!" + sw.toString());
		            }
				}
				if(Base.openlog) {
		            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " OnRedirect Connect");
		        }
				m_NetMgr.Connect(this);
            }
            else
            {
                // 这里进行异步dns解析
                CDnsMgr dnsMgr = new CDnsMgr();
                dnsMgr.ResolvHost(2, m_nTaskID, m_strHostName, this);
            }
            SetHttpState(eHttpSocketState.eHttpConnecting);
            bReturn = true;
        }

        return bReturn;
    }
    // 判断是否有此http头部
    public boolean IsHttpHeader(String strKey, String strValue) {
        return m_httpHeader.IsFieldValueExist(strKey, strValue);
    }
    // 处理body数据
    private int ProcessHttpBody(byte[] pData, int nLen)
    {
    	long uOffset = m_uContentRangeFrom + m_uBodyDownload;
        // 统计下载量
        m_uBodyDownload += nLen;
        if(m_bTFW) {
            if(DecodeData(pData, nLen) == -1) {
                return -1;
            }
        }
        m_taskMgr.NotifyHttpData(m_nTaskID, m_nCID, uOffset, nLen, pData);
        m_buffeCur = 0;

        return nLen;
    }
    // 检查body数据
    public boolean IsBodyCompleted(){
    	boolean bComplete = false;
        if(m_httpHeader.IsCompleteHeader()){
	    	long nLen = m_httpHeader.GetRangeTo() - m_httpHeader.GetRangeFrom();
	        if(m_httpHeader.HaveContentRange() && m_uBodyDownload >= (nLen+1)){
	           bComplete = true;
	        }else if(m_httpHeader.HaveContentLength() && m_uBodyDownload >= (long)m_httpHeader.GetContentLength()){
	           bComplete = true;
	        }
        }
    	return bComplete;
    }
    public void OnAsyncSendTo(char[] lpBuf){}
    /**
     * Writes the request and always returns 0. A full write moves the state to header receipt, a
     * negative result disconnects with 20302, and the unwritten tail is decoded back to text and
     * kept in m_vecSendBuffer for OnSend.
     */
    public int OnAsyncSend(byte[] lpBuf)
    {
        if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " OnAsyncSend");
        }
        if(!m_bStop)
        {
            m_tickRequest.Start();
            m_vecSendBuffer.delete(0, m_vecSendBuffer.length());
            SetHttpState(eHttpSocketState.eHttpSendRequest);
            // 发送数据
            int nRet = Send(lpBuf);
            if(nRet < 0) {
                Disconnect(20302, nRet);
            }
            else if(nRet == lpBuf.length){
                SetHttpState(eHttpSocketState.eHttpRecvHeader);
            }
            else if(nRet < lpBuf.length)
            {
            	Charset chrset = Charset.forName("UTF-8");
            	ByteBuffer bb = ByteBuffer.allocate(lpBuf.length-nRet);
				bb.put(lpBuf, nRet, lpBuf.length-nRet);//取相应的数据
				bb.flip();
				CharBuffer cb = chrset.decode(bb);
				m_vecSendBuffer.append(cb.array());
            }
        }
        
        return 0;
    }
    /**
     * Returns 0 when the request is fully sent or there is nothing to send, and -1 when part of it
     * is still buffered. A partial write drops only the written prefix, so the next call continues
     * from there.
     */
    public int OnSend(int nErrorCode) 
    {
        int nRet = 0;
		if(!m_bStop)
		{
			m_bSockReady = true;
			if(!m_bConnected) {
                return nRet;
            }
			
			if(m_vecSendBuffer.length() == 0) {
                return nRet;
            }
            // socket已经准备好了，就把数据发出去
            SetHttpState(eHttpSocketState.eHttpSendRequest);
            if(Base.openlog) {
                QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " Send request");
            }
            int len = -1;
            len = Send(m_vecSendBuffer.toString().getBytes());
            if(len < 0) {
                Disconnect(20302, len);
            }
            else if(len >= m_vecSendBuffer.toString().length())
            {
                SetHttpState(eHttpSocketState.eHttpRecvHeader);
                m_vecSendBuffer.delete(0, m_vecSendBuffer.length());
            }
            else
            {
                // 更新数据
                m_vecSendBuffer = m_vecSendBuffer.delete(0, len);
                nRet = -1;
            }
		}
        return nRet;
    }

    // 得到http状态
    public eHttpSocketState GetHttpState() {
        return (m_state);
    }
    // 设置http状态
    public boolean SetHttpState(eHttpSocketState httpState)
    {
        m_state = httpState;
        m_tickState.Start();
        return true;
    }
    // 重新连接
    public boolean RetryConnect()
    {
        if(Base.openlog) {
            QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " RetryConnect");
        }
 
        // 设置为连接中状态
        SetHttpState(eHttpSocketState.eHttpConnecting);
       
        // 重新建立连接
        boolean bReturn = true;
       
        if(m_NetMgr.Connect(this)<0)
		{
			bReturn = Disconnect(20303, 0);
		}
        else
        {
            SetConnState(eConnState.eConnHalf);
            m_tickPending.Stop();
            m_tickConnect.Start();
            bReturn = true;
        }
        
        return bReturn;
    }
    public void SetConnState(eConnState E) {
        m_eConnectionState = E;
    }
    /**
     * With a dotted-quad IP the connection joins the pending list. It connects at once unless the
     * network manager reports too many half-open sockets, in which case it is marked pending and
     * its pending timer starts. A non-numeric host uses the inherited Connect, and an empty host
     * does nothing.
     */
    public void OnAsyncConnect(InetSocketAddress socketAddress)
    {
        if(!m_bStop)
        {
        	
        	if(m_strHostIp.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
            {
        		
        		m_NetMgr.AddToPendingList(this);
        		if(!m_NetMgr.IsTooManyHalfSocket())
        		{
        			if(Base.openlog) {
                        QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " Connect");
                    }
        			m_tickConnect.Start();
        			m_tickRequestTotal.Start();
        			m_NetMgr.Connect(this);
        			SetConnState(eConnState.eConnHalf);
        			SetHttpState(eHttpSocketState.eHttpConnecting);
        		}
        		else
        		{
        			
        			if(Base.openlog) {
                        QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " eConnPending");
                    }
					 SetConnState(eConnState.eConnPending);
        		     m_tickPending.Start();
				}				
            }
			else  if(m_strHostIp.length() > 0)
			{
				m_NetMgr.AddToPendingList(this);
				Connect(m_strHostIp, m_uServerPort);
				SetConnState(eConnState.eConnHalf);
			}
                      
        }
    }
    /**
     * tick is the time since the last state change. Each waiting state has its own limit and
     * reason: connect 20201, send 20203, header 20204. Always returns 0.
     */
    public int Ontimer(long id)
    {     	
        long tick = m_tickState.GetTick();
        if(m_state == eHttpSocketState.eHttpConnecting) {
            // 连接超时
            if((m_nConnectTimeout > 0) && ((tick) > m_nConnectTimeout))
            {
            	if(Base.openlog) {
                    QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " Disconnect Ontimer");
                }
                Disconnect(20201, 0);
            }
        }
        else if(m_state != eHttpSocketState.eHttpConnected)
        {
            if(m_state == eHttpSocketState.eHttpSendRequest)
            {
                if((m_nSendTimeout > 0) && ((tick) > m_nSendTimeout)) {
                    Disconnect(20203, 0);
                }
            }
            else if(m_state == eHttpSocketState.eHttpRecvHeader)
            {
                if((m_nReceiveTimeout > 0) && ((tick) > m_nReceiveTimeout)) {
                    Disconnect(20204, 0);
                }
            }
        }
		
		// Flushes body bytes held back by the batching in OnReceive; a decode failure gives 20508.
		// The flush does not restart the state timer, so with a 30000 ms receive timeout, 31 s
		// without a processed read still ends with 20205.
		if(m_state == eHttpSocketState.eHttpRecvBody)
		{
			if(m_buffeCur>0)
			{
				byte[] data = new byte[m_buffeCur];
				if(m_buffeCur <= m_httpBuffer.length)
				{
					System.arraycopy(m_httpBuffer, 0, data, 0, m_buffeCur);
	                if (ProcessHttpBody(data, m_buffeCur) == -1) {
	                	Disconnect(20508, 0);
	                	return 0;
	                }
				}
			}
            if((m_nReceiveTimeout > 0) && ((tick) > m_nReceiveTimeout)) {
                Disconnect(20205, 0);
            }
		}
		 
        return 0;
    }
    /**
     * Values in milliseconds; 0 disables the matching check in Ontimer.
     */
    public void SetTimeout(int nConnectTimeout, int nSendTimeout, int nReceiveTimeout)
    {
        m_nConnectTimeout = nConnectTimeout;
        m_nSendTimeout = nSendTimeout;
        m_nReceiveTimeout = nReceiveTimeout;
    }
    // 返回是否连接上
    public boolean IsConnected() {
        return m_bConnected;
    }
    // 返回是否超时
    public boolean IsTimeout() {
        // Always false; timeouts are handled inside Ontimer.
        return false;

    }
    public long GetRequestFrom() {
        return m_uContentRangeFrom;
    }
    public long GetRequestTo() {
        return m_uContentRangeTo;
    }
    public long GetDownloaded() {
        return (m_uBodyDownload);
    }
    public int GetHostPort() {
        return (m_uServerPort);

    }
    public long GetConnectCost() {
        return m_tickConnect.GetTick();
    }
    public long GetRequestCost() {
        return m_tickRequestTotal.GetTick();
    }
    /**
     * After a redirect through TFW or a proxy, this returns the TFW IP or the proxy host rather
     * than the redirect target.
     */
    public String GetHostName() {
        return (m_strHostName);

    }
    public String GetNewLocation() {
        return (m_strNewLocation);
    }
    public String GetContentType() {
        return m_strContentType;
    }
    public String GetOriginalURL() {
        return m_strOriginalURL;
    }
    public boolean IsLimiting() {
    	return m_bLimitState;
    }
    public int GetShutdownReason()
    {
        return (m_nShutdownReason);

    }
    public int GetShutdownAPIReason()
    {
        return (m_nShutdownAPIReason);
    }
    /**
     * Only the first resolved address is used; an empty array leaves the connection waiting,
     * without a disconnect.
     */
    public int OnDns(InetAddress[] addresss)
    {
    	if(!m_bStop)
        {
    		  if((addresss.length > 0)) {
                  m_strHostIp = addresss[0].getHostAddress();
                  m_inetSocketAddress = new InetSocketAddress(addresss[0], m_uServerPort);  
                  if(Base.openlog) {
                      QHLogger.info("TaskID:["+m_nTaskID+"] cid:"+ m_nCID + " OnDns Connect:" + m_strHostIp);
                  }
                  m_NetMgr.Connect(this);
            }
        }
        return 0;
    }
    
    /**
     * Loops until the whole array is written; a write of 0 bytes simply loops again. Returns the
     * total written, or -1 on IOException.
     */
    public int Send(byte[] data)
    {
    	ByteBuffer sb = ByteBuffer.wrap(data);
    	int writeTotalDataLen = 0;
    	while(sb.hasRemaining()){
    		int writeDataLen = 0;
    		SocketChannel socketChannel = (SocketChannel)m_socketChannel;
    		try {
    			writeDataLen = socketChannel.write(sb);
    			if(writeDataLen>0){
    				writeTotalDataLen += writeDataLen;
    			}
    		} catch (IOException e) {
    			if(Base.openlog) {
            		StringWriter sw = new StringWriter();
            		PrintWriter pw = new PrintWriter(sw);
            		e.printStackTrace(pw);
            		QHLogger.severe("CHttpSocket Send error:" + sw.toString());
                }
    			writeTotalDataLen = -1;
    			break;
    		}
    	}
    	return writeTotalDataLen;
    }
    /**
     * Reads up to 64K and appends it to data at m_buffeCur. Returns the count, 0 when nothing was
     * read, -1 at end of stream or when the bytes do not fit, and -2 on an exception. For example,
     * 40K staged in 96K leaves 56K of room, so a 64K read returns -1 and those bytes are
     * discarded.
     */
    public int Receive(byte[] data)
    {
    	int iLen = -1;
    	try{
	    	SocketChannel socketChannel = (SocketChannel)m_socketChannel;
	    	m_r_buff.clear();
	    	iLen = socketChannel.read(m_r_buff);
	    	
	    	if(iLen > 0)
	    	{
	    		m_r_buff.flip(); // - 必须先flip 然后_buffer.get那些数据，否则会收不到

	    		if( iLen > (data.length-m_buffeCur))
	    		{
	    			if(Base.openlog) {
	                    QHLogger.severe("Receive Len error!");
	                }
	    			iLen = -1;
	    		}
	    		else
	    		{
	    			  m_r_buff.get(data, m_buffeCur, iLen);
	                  m_buffeCur += iLen;
	    		}
	    	}	    		    	
    	}
    	catch(Exception e){
    		StringWriter sw = new StringWriter();
    		PrintWriter pw = new PrintWriter(sw);
    		e.printStackTrace(pw);
    		if(Base.openlog) {
            	QHLogger.warning("CHttpSocket Receive error:" + sw.toString());
            }
    		iLen = -2;
    	}
		return iLen;
    }
	/**
	 * A null host turns the proxy off. Otherwise the settings are stored; only host and port are
	 * used here, by AsyncConnect and OnRedirect.
	 */
	public void SetProxy(int bysProxyType,int bysProxyAuthType,String strProxyHost,int uProxyPort, String strProxyUser,String strProxyPwd)
	{
		if(strProxyHost == null) {
            m_bProxy = false;
            return;
        }
		m_bProxy = true;
		m_nProxyType = bysProxyType;
		m_nProxyAuthType = bysProxyAuthType;
		m_strProxyHost = strProxyHost;
		m_strProxyUser = strProxyUser;
		m_strProxyPassword = strProxyPwd;
		m_nProxyPort =  uProxyPort;
	}
}
