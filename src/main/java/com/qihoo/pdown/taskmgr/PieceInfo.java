/*
 * Maps a file length to piece and slice counts, sizes and bitfield lengths, and maps byte offsets
 * to piece and slice indexes. Reset must run before use, because the piece size comes from
 * Base.CalcPieceSize(fileLen). Every count rounds up. For example, 40000 bytes give 3 slices of
 * 16384, 16384 and 7232 bytes, and a 1-byte slice bitfield.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;

/** Piece and 16 KiB slice geometry of one file. Only the last piece and slice may be short. */
public class PieceInfo {
    private static final int SLICE = 16384;
    private long m_fileLen;
    private int m_pieceSize = SLICE;

    public void Reset(long fileLen) {
        m_fileLen = fileLen;
        m_pieceSize = Base.CalcPieceSize(fileLen);
    }

    public int GetPieceNum() {
        // Ceiling division. A zero length gives 0 pieces.
        return (int) ((m_fileLen + m_pieceSize - 1) / m_pieceSize);
    }

    public int GetPieceSize() {
        return m_pieceSize;
    }

    public int GetPieceSize(int piece) {
        long begin = (long) piece * m_pieceSize;
        // Works in long so a large piece index cannot overflow. A piece past the end gives 0, and
        // the last piece gives the remainder.
        return (int) Math.max(0, Math.min(m_pieceSize, m_fileLen - begin));
    }

    public int GetPieceLen() {
        return m_pieceSize;
    }

    public int GetSliceNum() {
        return (int) ((m_fileLen + SLICE - 1) / SLICE);
    }

    public int GetSliceSize() {
        return SLICE;
    }

    public int GetSliceSize(int slice) {
        long begin = (long) slice * SLICE;
        return (int) Math.max(0, Math.min(SLICE, m_fileLen - begin));
    }

    public int GetSliceBfLen() {
        return (GetSliceNum() + 7) / 8;
    }

    public int GetPieceBfLen() {
        return (GetPieceNum() + 7) / 8;
    }

    public int GetSubpieceNum() {
        // Integer division, so this is exact only when the piece size is a multiple of 16384.
        return m_pieceSize / SLICE;
    }

    /** first slice of a piece */
    public int GetSliceBegin(int piece) {
        // Clamped to the slice count, so a piece past the end gives an empty range.
        return Math.min(piece * GetSubpieceNum(), GetSliceNum());
    }

    /** one past the last slice of a piece */
    public int GetSliceEnd(int piece) {
        return Math.min((piece + 1) * GetSubpieceNum(), GetSliceNum());
    }

    public int GetSlicePosition(long offset) {
        return (int) (offset / SLICE);
    }

    public int GetPiecePosition(long offset) {
        return (int) (offset / m_pieceSize);
    }

    /** the piece that holds a slice */
    public int GetPieceBegin(int slice) {
        return slice / GetSubpieceNum();
    }
}
