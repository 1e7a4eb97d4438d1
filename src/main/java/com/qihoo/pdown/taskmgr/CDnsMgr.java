/*
 * Resolves a host name on a background thread and hands the addresses to the engine component
 * chosen by the request type. Type 1 goes to the task manager's HTTP DNS notice, type 3 to its
 * torrent DNS notice, and type 2 to the network manager's AsyncDns with the requesting socket.
 * ResolvHost stores the request and starts the thread, and run then uses system DNS. When system
 * DNS throws UnknownHostException, run falls back to TcpDnsResolvHost, an HTTP lookup through a
 * randomly chosen proxy URL from Base. If that lookup also fails, types 1 and 2 receive an empty
 * result.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Random;

public class CDnsMgr implements Runnable{
	private String m_strHost;
	private int m_dnsId;
	private int m_dnsType;
	public CAsyncSocketEx m_callBack;

	/**
	 * The thread reads these fields once it is running, so a later call on the same instance can
	 * change what it sees.
	 */
	public void ResolvHost(int type , int id,String host,CAsyncSocketEx callBack)
	{
		m_strHost = host;
		m_dnsId = id;
		m_dnsType = type;
		m_callBack = callBack;
		if (Base.openlog) QHLogger.info("TaskID:[" + m_dnsId +"] type:"  +m_dnsType + " ResolvHost:"+m_strHost);
		new Thread(this).start();
	} 
	/**
	 * Returns up to 15 dotted-quad addresses, each followed by a comma. It returns null when there
	 * are no proxy URLs, on a non-200 reply, on an empty body or when no entry is valid. The host
	 * goes in the DPUName request header, and only the first response line is read; that line must
	 * start with "Servers:".
	 */
	public String TcpDnsResolvHost(String strHost) throws IOException {
		int max_count = 15;
		// 随机选择代理
		int index;
		if (Base.proxy_url.length == 0) {
			return null;
		} else {
			Random rnd = new Random(System.currentTimeMillis());
			int i = rnd.nextInt();
			// Flips a negative random value before taking the remainder, e.g. -7 with three URLs
			// gives 7 % 3 = 1.
			if (i < 0) {
				i = -i;
			}
			index = i % Base.proxy_url.length;
		}
		URL url;
		url = new URL(Base.proxy_url[index]);
		HttpURLConnection uc;
		uc = (HttpURLConnection) url.openConnection();
		uc.setRequestProperty("DPUName", strHost);
		uc.connect();
		if (uc.getResponseCode() != 200) {
			uc.disconnect();
			return null;
		}

		String line;
		BufferedReader in = new BufferedReader(new InputStreamReader(uc
				.getInputStream()));
		try {
			line = in.readLine();
		} finally {
			in.close();
			uc.disconnect();
		}
		if (line == null) {
			return null;
		}
		if (line.startsWith("Servers:")) {
			line = line.substring(8);
		} else {
			return null;
		}
		String[] ips = line.split(",");
		String result = new String();
		int count = 0;
		for (int i = 0; i < ips.length; i++) {
			if (ips[i].matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
				result += ips[i] + ",";
				count++;
			}
			if (count == max_count) {
				break;
			}
		}
		if (count == 0) {
			return null;
		}
		return result;

	}
	
	public void run(){
		try {
			// For this one host the HTTP lookup runs first and, for type 1, is reported. System
			// DNS below still runs afterwards, so the task manager can be notified twice.
			if(m_strHost.equals("dns.vendor.example"))
			{
				String HttpDns = null;
				try {
					HttpDns = TcpDnsResolvHost(m_strHost);
				} catch (IOException e) {
					HttpDns = null;
				}
				if (HttpDns!=null) {
					String HttpDnsServers[] = HttpDns.split(",");
					if(HttpDnsServers.length > 0 && 1 == m_dnsType)
					{
						TaskMgr TaskMgrInstance = Engine.getTaskMgrInstance();
						if(TaskMgrInstance != null)
						{
							if (Base.openlog) QHLogger.info("TaskID:[" + m_dnsId +"] type:"  +m_dnsType + " ResolvHost proxy:"+m_strHost+" result:"+HttpDns);
							TaskMgrInstance.NotifyHttpDns(m_dnsId, m_strHost, HttpDnsServers.length, HttpDnsServers);
						}		
					}
				}	
			}
			InetAddress inetAddresses[] = InetAddress.getAllByName(m_strHost);
			if (inetAddresses.length > 0) {
				String result = null;
				// The space-joined result string only feeds the log line.
				if (m_dnsType == 1) {
					String p2pReslover[] = new String[inetAddresses.length];
					for (int i = 0; i < inetAddresses.length; i++) {
						p2pReslover[i] = inetAddresses[i].getHostAddress();
						if (result != null) {
							result = result + " " + p2pReslover[i];
						} else {
							result = p2pReslover[i];
						}
					}
					TaskMgr TaskMgrInstance = Engine.getTaskMgrInstance();
					if(TaskMgrInstance != null)
					{
						if (Base.openlog) QHLogger.info("TaskID:[" + m_dnsId +"] type:"  +m_dnsType + " ResolvHost:"+m_strHost+" result:"+result);
						TaskMgrInstance.NotifyHttpDns(m_dnsId, m_strHost, p2pReslover.length, p2pReslover);
					}
				}
				if (m_dnsType == 3) {
					String torrentReslover[] = new String[inetAddresses.length];
					for (int i = 0; i < inetAddresses.length; i++) {
						torrentReslover[i] = inetAddresses[i].getHostAddress();
						if (result != null) {
							result = result + " " + torrentReslover[i];
						} else {
							result = torrentReslover[i];
						}
					}
					TaskMgr TaskMgrInstance = Engine.getTaskMgrInstance();
					if(TaskMgrInstance != null)
					{
						if (Base.openlog) QHLogger.info("TaskID:[" + m_dnsId +"] type:"  +m_dnsType + " ResolvHost:"+m_strHost+" result:"+result);
						TaskMgrInstance.NotifyTorrentDns(m_dnsId, m_strHost, torrentReslover.length, torrentReslover);
					}
				}
				if (m_dnsType == 2) {
					CAsyncNetwork NetworkMgrInstance = Engine.getNetworkMgrInstance();
					if(NetworkMgrInstance != null)
					{
						InetAddress[] forOverseasResovlers;
						// The array is one longer, and its last slot holds the local address from
						// Base.getLocalIPAddress.
						if(m_strHost.equals(Base.TRACKER_SERVER_HOST)){
							// the tracker host also gets the local IP address appended
							forOverseasResovlers = new InetAddress[inetAddresses.length+1];
							System.arraycopy(inetAddresses, 0, forOverseasResovlers, 0, inetAddresses.length);
							String ip = Base.getLocalIPAddress(true);
							forOverseasResovlers[inetAddresses.length] = Base.IPStringtoInetAddress(ip);
						}else{
							forOverseasResovlers = inetAddresses;
						}
						NetworkMgrInstance.AsyncDns(m_callBack, forOverseasResovlers);
					}
				}

				
			} else {
				if (Base.openlog) QHLogger.warning("TaskID:[" + m_dnsId +"] type:"  +m_dnsType + " ResolvHost error:"+m_strHost);
			}
		}
		catch(UnknownHostException e)
		{
			if (Base.openlog) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				QHLogger.severe("TaskID:[" + m_dnsId +"] type:"  +m_dnsType + " DnsMgr run error:" + errors.toString());
			}
			String HttpDns = null;
			try {
				HttpDns = TcpDnsResolvHost(m_strHost);
				if (HttpDns != null) {
					String HttpDnsServers[] = HttpDns.split(",");
					if(HttpDnsServers.length > 0 && 1 == m_dnsType)
					{
						TaskMgr TaskMgrInstance = Engine.getTaskMgrInstance();
						if(TaskMgrInstance != null)
						{
							if (Base.openlog) QHLogger.info("TaskID:[" + m_dnsId +"] type:"  +m_dnsType + " ResolvHost proxy:"+m_strHost+" result:"+HttpDns);
							TaskMgrInstance.NotifyHttpDns(m_dnsId, m_strHost, HttpDnsServers.length, HttpDnsServers);
						}		
					}
					if (m_dnsType == 2) {
						InetAddress HttpInetAddresses[] = new InetAddress[HttpDnsServers.length];
						for(int i=0;i<HttpDnsServers.length;++i)
						{
							// Each entry already matched the dotted-quad pattern, so four parts
							// are expected; any other count stops without notifying.
							String temp2[] = HttpDnsServers[i].split("\\.");
							if(temp2.length != 4)
								return;
							byte temp3[] = new byte[4];
							for(int j=0;j<4;++j)
							{
								// The mask keeps the low eight bits, e.g. "200" becomes byte -56,
								// which is read back as 200, and "300" becomes 44.
								int ip = Integer.parseInt(temp2[j]) & 0xFF;
								temp3[j] = (byte)ip;
							}							
							HttpInetAddresses[i] = InetAddress.getByAddress(temp3);
						}
						CAsyncNetwork NetworkMgrInstance = Engine.getNetworkMgrInstance();	
						if(NetworkMgrInstance != null)
						{
							NetworkMgrInstance.AsyncDns(m_callBack, HttpInetAddresses);
							return;
						}
					}
					// Any non-null HTTP result ends here, skipping the failure notices below.
					return;
				}
			} catch (Exception e3) {
				if (Base.openlog) {
					StringWriter errors = new StringWriter();
					e3.printStackTrace(new PrintWriter(errors));
					QHLogger.severe("TaskID:[" + m_dnsId +"] type:"  +m_dnsType + "DnsMgr Proxy:"+errors.toString());
				} 
			}
			// Reached when the HTTP lookup returned null or threw. Type 1 gets a count of 0 with a
			// null array and type 2 gets a null address list, while type 3 gets no notice.
			if (m_dnsType == 1) {
				TaskMgr TaskMgrInstance = Engine.getTaskMgrInstance();
				if(TaskMgrInstance != null)
				{
					TaskMgrInstance.NotifyHttpDns(m_dnsId, m_strHost, 0, null);
				}
			}
			if (m_dnsType == 2) {
				CAsyncNetwork NetworkMgrInstance = Engine.getNetworkMgrInstance();	
				if(NetworkMgrInstance != null)
				{
					NetworkMgrInstance.AsyncDns(m_callBack, null);
				}
			}
		}
		catch(Exception e2)
		{
			// Other exceptions are only logged, so no component is notified for this request.
			if (Base.openlog) {
				StringWriter errors = new StringWriter();
				e2.printStackTrace(new PrintWriter(errors));
				QHLogger.severe("TaskID:[" + m_dnsId +"] type:"  +m_dnsType + "DnsMgr e2:"+errors.toString());
			}
		}
	}
}
