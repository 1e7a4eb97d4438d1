/*
 * Peer transport kinds: TCP, UDP or uTP, ordinals 0 to 2.
 */
package com.qihoo.pdown.taskmgr;

public enum eP2pType {
    eP2pTypeTcp, eP2pTypeUdp, eP2pTypeUtp
}
