/*
 * Lists two cid close reasons as constants and carries no behaviour.
 */
package com.qihoo.pdown.taskmgr;

enum CIDCLOSE_REASON {
    CIDCLOSE_REASON_P2PCONN, CIDCLOSE_REASON_RELEASE
}
