/*
 * Four slice-choosing modes; the last two carry the P2P prefix.
 */
package com.qihoo.pdown.taskmgr;

enum eSliceAlgorithm {
    eChooseFreeSliceDesc, eChooseSlowSliceDesc, eP2PChooseSliceBack, eP2PEndGame
}
