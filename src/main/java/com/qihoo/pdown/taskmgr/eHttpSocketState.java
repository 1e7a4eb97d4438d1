/*
 * HTTP socket states in declared order, from invalid and init through connecting, sending and
 * receiving the body.
 */
package com.qihoo.pdown.taskmgr;

public enum eHttpSocketState {
    eHttpInvalid, eHttpInit, eHttpConnecting, eHttpConnected, eHttpSendRequest, eHttpRecvHeader, eHttpRecvBody
}
