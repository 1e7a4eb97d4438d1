/*
 * Keeps a record for one peer, identified by IP and port, of which slices were downloaded from it
 * and how often each piece was reported invalid. In sliceDownloaded, -1 marks a slice not yet
 * downloaded and the slice's own index marks a downloaded one. sliceInvalid holds one counter unit
 * per reported piece.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;

import java.util.Vector;

class PeerDownLog {
    public PeerDownLog(String strIp, int nPort) {
        ip = strIp;
        port = nPort;
    }

    /**
     * The first call sizes the table to nCount + 1 entries of -1, and later calls ignore nCount.
     * Every index must stay below that size, or Vector.set throws ArrayIndexOutOfBoundsException.
     * Example: (3, 5, 10) on a fresh log creates 11 entries and stores 3, 4 and 5 at indexes 3 to
     * 5.
     */
    public void AddDownloadedSlice(int nFrom, int nTo, int nCount) {
        if (nTo < nFrom) {
            return;
        }
        if (sliceDownloaded.size() == 0) {
            for (int n = 0; n <= nCount; n++) {
                sliceDownloaded.add(Integer.valueOf(-1));
            }
        }

        for (int nCurSlice = nFrom; nCurSlice <= nTo; nCurSlice++) {
            if (IsSliceDownload(nCurSlice) == false) {
                sliceDownloaded.set(nCurSlice, nCurSlice);
            }
        }
    }

    public boolean IsEqual(String strIpV4, int nPort) {
        if (Base.equals(strIpV4, ip) && nPort == port) {
            return true;
        }
        return false;
    }

    public boolean IsSliceDownload(int nCurSlice) {
        // Indexes past the table, including every index before the first AddDownloadedSlice, read
        // as not downloaded.
        if (nCurSlice >= sliceDownloaded.size()) {
            return false;
        }
        int nIdx = (Integer) sliceDownloaded.elementAt(nCurSlice);
        if (nIdx != -1) {
            return true;
        } else {
            return false;
        }
    }

    Vector<Object> sliceDownloaded = new Vector<Object>();
    Vector<CInvalidInfoUnit> sliceInvalid = new Vector<CInvalidInfoUnit>();

    public boolean IsInvalidSlice(int nPiece) {
        CInvalidInfoUnit pInvalid;
        boolean bRet = false;
        for (int n = 0; n < sliceInvalid.size(); n++) {
            pInvalid = (CInvalidInfoUnit) sliceInvalid.get(n);
            // A piece counts as invalid only after more than 10 reports, that is, from its 11th
            // AddInvalidSlice call.
            if (pInvalid.piece == nPiece && pInvalid.num > 10) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    public void AddInvalidSlice(int nPiece) {
        CInvalidInfoUnit pInvalid;
        int nInvalidCount;
        for (int n = 0; n < sliceInvalid.size(); n++) {
            pInvalid = (CInvalidInfoUnit) sliceInvalid.get(n);
            if (pInvalid.piece == nPiece) {
                nInvalidCount = pInvalid.num;
                nInvalidCount++;
                // The old unit is replaced by a new one appended at the end. The list order
                // shifts, but each piece keeps a single entry.
                sliceInvalid.remove(n);
                pInvalid = new CInvalidInfoUnit();
                pInvalid.piece = nPiece;
                pInvalid.num = nInvalidCount;
                sliceInvalid.add(pInvalid);
                return;
            }
        }

        pInvalid = new CInvalidInfoUnit();
        pInvalid.piece = nPiece;
        pInvalid.num = 1;
        sliceInvalid.add(pInvalid);
    }

    private String ip;
    private int port;
}
