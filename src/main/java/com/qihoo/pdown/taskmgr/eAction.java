/*
 * Two-valued action: continue (ordinal 0) or stop (ordinal 1).
 */
package com.qihoo.pdown.taskmgr;

enum eAction {
    eActionContinue, eActionStop
}
