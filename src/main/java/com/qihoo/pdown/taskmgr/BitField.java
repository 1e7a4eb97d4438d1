package com.qihoo.pdown.taskmgr;

/** A bit set in BitTorrent order: bit 0 is the high bit of byte 0. */
public class BitField {
    private byte[] m_bits = new byte[0];
    private int m_nBits = 0;

    /** takes nBytes bytes; the capacity becomes nBytes * 8 bits */
    public void BuildFrom(byte[] src, int nBytes) {
        m_bits = new byte[nBytes];
        System.arraycopy(src, 0, m_bits, 0, Math.min(nBytes, src.length));
        m_nBits = nBytes * 8;
    }

    /** grows (never shrinks) the field to nBytes bytes, keeping its bits */
    public void Expand(int nBytes) {
        if (nBytes > m_bits.length) {
            byte[] n = new byte[nBytes];
            System.arraycopy(m_bits, 0, n, 0, m_bits.length);
            m_bits = n;
        }
        m_nBits = m_bits.length * 8;
    }

    public boolean IsSet(int index) {
        if (index < 0 || index >= m_nBits) {
            return false;
        }
        return (m_bits[index >> 3] & (0x80 >> (index & 7))) != 0;
    }

    public boolean Set(int index, boolean set) {
        if (index < 0 || index >= m_nBits) {
            return false;
        }
        if (set) {
            m_bits[index >> 3] |= (byte) (0x80 >> (index & 7));
        } else {
            m_bits[index >> 3] &= (byte) ~(0x80 >> (index & 7));
        }
        return true;
    }

    public int DoneCount() {
        int n = 0;
        for (byte b : m_bits) {
            n += Integer.bitCount(b & 0xff);
        }
        return n;
    }

    public int BitCount() {
        return m_nBits;
    }

    public byte[] BitString() {
        return m_bits.clone();
    }

    public int BitLength() {
        return m_bits.length;
    }
}
