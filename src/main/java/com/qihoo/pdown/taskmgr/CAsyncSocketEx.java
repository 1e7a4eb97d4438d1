/*
 * Base for the engine's socket objects. It holds the channel, the remote and local addresses and a
 * stop flag, and its callback hooks do nothing and return 0 until a subclass overrides them.
 */
package com.qihoo.pdown.taskmgr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;

public abstract class CAsyncSocketEx extends CP2PSocketBase {
	public SelectableChannel m_socketChannel;
	public InetSocketAddress m_inetSocketAddress;
	public InetSocketAddress m_localSocketAddress;
	public volatile boolean m_bStop = false;
	public int m_socketType = 0;

	public int Ontimer(long id) {
		return 0;
	}

	public int Connect(String pszAddress, int nPort) {
		return 0;
	}

	public int OnSend(int a) throws IOException {
		return 0;
	}

	public int OnReceive(int a) {
		return 0;
	}

	public int OnAsyncSend(byte[] pBuffer) {
		return 0;
	}

	public int Close() {
		// Close only raises the volatile stop flag so other threads see it; it does not touch
		// m_socketChannel.
		m_bStop = true;
		return 0;
	}

	public void CallBackClass() {
	}

	public int OnDns(InetAddress[] inetAddresses) {
		return 0;
	}

	public void OnConnect(int a) {
	}

	public void OnAsyncConnect(InetSocketAddress inetAddress) {

	}

	public void OnClose(int a) {
	}

	void OnAsyncUdpSend(Object pBuffer, int len, int socket_id) {
	}

	void OnAsyncUdpSendTo(Object pBuffer, int len, int socket_id) {
	}
}
