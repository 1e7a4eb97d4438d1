package com.qihoo.pdown.taskmgr;

import java.net.InetSocketAddress;

/**
 * What a P2P client asks of its transport socket. The defaults do nothing; the uTP socket
 * overrides them.
 */
public abstract class CP2PSocketBase {
    boolean TryConnect(InetSocketAddress inetSockAddr, boolean bDelay) {
        return false;
    }

    boolean CloseSocket(boolean bSendRST) {
        return false;
    }

    boolean SendPacket(byte[] byPacket, int nByteToSend) {
        return false;
    }

    boolean QueueRemoteRequest(request reqData) {
        return false;
    }

    void EnableEncryption(boolean bEnable) {
    }

    int GetLastActiveTick() {
        return 0;
    }

    long GetSendBytes() {
        return 0;
    }

    long GetRecvBytes() {
        return 0;
    }

    boolean IsIncomingSocket() {
        return false;
    }

    int GetPeerProtocol() {
        return 0;
    }

    boolean GetExtInfo(String[] szIp) {
        return false;
    }
}
