/*
 * Holds the 20-byte hash of one piece.
 */
package com.qihoo.pdown.taskmgr;

class Piece {
    byte[] hash = new byte[20];
}
