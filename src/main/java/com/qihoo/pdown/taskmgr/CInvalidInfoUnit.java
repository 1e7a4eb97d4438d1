/*
 * Holds a piece index and a count as a plain record.
 */
package com.qihoo.pdown.taskmgr;

class CInvalidInfoUnit {
    int piece;
    int num;
}
