/*
 * Connection states, declared from init through pending, half and complete to closed.
 */
package com.qihoo.pdown.taskmgr;

public enum eConnState {
    eConnInit, eConnPending, eConnHalf, eConnComplete, eConnClosed
}
