/*
 * Peer states in declared order: init, negotiating, running, stopped.
 */
package com.qihoo.pdown.taskmgr;

enum ePeerStatus {
    ePeerInit, ePeerNegotiating, ePeerRunning, ePeerStopped
}
