package com.qihoo.pdown.taskmgr;

public class PdownMgr {
    public boolean ParsePdown(String pszPdownUrl) {
        if (pszPdownUrl == null) {
            return false;
        }
        if (pszPdownUrl.length() == 0) {
            return false;
        }

        // Stored before any segment is parsed, so the raw link is kept even if a later segment
        // throws.
        m_PdownUrl = pszPdownUrl;
        // The upper-cased copy is used only for the prefix test; the substring is cut from the
        // original so values keep their case.
        String szUrlTem = pszPdownUrl.toUpperCase();
        String szPdown;
        if (szUrlTem.startsWith("PDOWN://")) {
            szPdown = pszPdownUrl.substring("PDOWN://".length());
        } else {
            szPdown = pszPdownUrl;
        }
        // The first segment is the whole remainder, because FetchKeyword itself stops each value
        // at the next bar.
        FetchKeyword(szPdown);
        int nDot = -1;
        // Each pass drops everything up to and including the next bar, so segments are seen left
        // to right, each with all later segments still attached.
        while ((nDot = szPdown.indexOf("|")) >= 0) {
            int nStart = nDot + "|".length();
            szPdown = szPdown.substring(nStart);
            FetchKeyword(szPdown);
        }
        // Hands the last segment over a second time, or the only one when there is no bar. Every
        // key just assigns a field or ORs a bit, so repeating it does not change the result.
        FetchKeyword(szPdown);

        m_PdownUrl = pszPdownUrl;
        return true;
    }

    /**
     * Keys are matched on a trimmed, upper-cased copy, so they are case-insensitive. Values are
     * cut from the trimmed original, so URLs, names and hashes keep their case. A value runs to
     * the first bar or to the end, and a segment with no known key is ignored. Only string values
     * are trimmed: numeric text is parsed as cut, so "H6= 5" or "B2=100 |" throws
     * NumberFormatException.
     */
    public void FetchKeyword(String pszData) {
        String szPdown = pszData.trim();
        String szTemp = szPdown.toUpperCase();
        if (szTemp.startsWith("HTTP://")) {
            int posHttps = szPdown.indexOf("|");
            if (posHttps >= 0) {
                m_HttpUrl = szPdown.substring(0, posHttps).trim();
            } else {
                m_HttpUrl = szPdown.trim();
            }
            m_ulDownType |= 2;
        } else if (szTemp.startsWith("HTTPS://")) {
            int posHttps = szPdown.indexOf("|");
            if (posHttps >= 0) {
                m_HttpsUrl = szPdown.substring(0, posHttps).trim();
            } else {
                m_HttpsUrl = szPdown.trim();
            }
            m_ulDownType |= 2;
            // Only this branch touches the flag, so a later plain HTTP segment leaves it set.
            m_bHttps = true;
        } else if (szTemp.startsWith("B10=")) {
            szPdown = szPdown.substring("B10=".length());
            int posTemB10 = szPdown.indexOf("|");
            if (posTemB10 >= 0) {
                m_SeedSrvHost = szPdown.substring(0, posTemB10).trim();
            } else {
                m_SeedSrvHost = szPdown.trim();
            }
        } else if (szTemp.startsWith("B2=")) {
            szPdown = szPdown.substring("B2=".length());
            int posTemB2 = szPdown.indexOf("|");
            String strFileLength = "";
            if (posTemB2 >= 0) {
                strFileLength = szPdown.substring(0, posTemB2);
            } else {
                strFileLength = szPdown;
            }
            m_ul64FileLength = Long.parseLong(strFileLength);
            // Values above 128 × 1,073,741,824 = 137,438,953,472 are reset to 0, and the long cast
            // keeps that product from overflowing int. Negative values are kept as parsed.
            if (m_ul64FileLength > 128 * (long) (1024 * 1024 * 1024)) {
                m_ul64FileLength = 0;
            }
        } else if (szTemp.startsWith("P10=")) {
            szPdown = szPdown.substring("P10=".length());
            int posP10 = szPdown.indexOf("|");
            String strLanPeer = "";
            if (posP10 >= 0) {
                strLanPeer = szPdown.substring(0, posP10);
            } else {
                strLanPeer = szPdown;
            }
            // Any positive number sets the flag, and zero or a negative clears it. P8, P11, P12,
            // P13, P18, P19, H9 and C3 follow the same rule.
            if (Integer.parseInt(strLanPeer) > 0) {
                m_disable_lan_peer = true;
            } else {
                m_disable_lan_peer = false;
            }
        } else if (szTemp.startsWith("P12=")) {
            szPdown = szPdown.substring("P12=".length());
            int posP10 = szPdown.indexOf("|");
            String strV3Task = "";
            if (posP10 >= 0) {
                strV3Task = szPdown.substring(0, posP10);
            } else {
                strV3Task = szPdown;
            }
            if (Integer.parseInt(strV3Task) > 0) {
                m_bV3Task = true;
            } else {
                m_bV3Task = false;
            }
        } else if (szTemp.startsWith("H6=")) {
            szPdown = szPdown.substring("H6=".length());
            int posHttpRetry = szPdown.indexOf("|");
            String strHttpRetry = "";
            if (posHttpRetry >= 0) {
                strHttpRetry = szPdown.substring(0, posHttpRetry);
            } else {
                strHttpRetry = szPdown;
            }
            // Stored with no range check, replacing the default of 20.
            m_ulHttpRetry = Integer.parseInt(strHttpRetry);
        } else if (szTemp.startsWith("H7=")) {
            szPdown = szPdown.substring("H7=".length());
            int posHttpMaxConn = szPdown.indexOf("|");
            String strHttpMaxConn = "";
            if (posHttpMaxConn >= 0) {
                strHttpMaxConn = szPdown.substring(0, posHttpMaxConn);
            } else {
                strHttpMaxConn = szPdown;
            }
            m_ulHttpMaxConn = Integer.parseInt(strHttpMaxConn);
        } else if (szTemp.startsWith("S2=")) {
            szPdown = szPdown.substring("S2=".length());
            int posAppModule = szPdown.indexOf("|");
            String strAppModule = "";
            if (posAppModule >= 0) {
                strAppModule = szPdown.substring(0, posAppModule);
            } else {
                strAppModule = szPdown;
            }
            m_ulAppModule = Integer.parseInt(strAppModule);
        } else if (szTemp.startsWith("S3=")) {
            szPdown = szPdown.substring("S3=".length());
            int posAppName = szPdown.indexOf("|");
            if (posAppName >= 0) {
                m_strAppName = szPdown.substring(0, posAppName).trim();
            } else {
                m_strAppName = szPdown.trim();
            }
        }
        // This is a separate if chain, but szTemp is unchanged and still starts with any key
        // matched above. So at most one branch across both chains runs for a segment.
        if (szTemp.startsWith("H8=")) {
            szPdown = szPdown.substring("H8=".length());
            int posHttpMaxConn = szPdown.indexOf("|");
            String strDelay = "";
            if (posHttpMaxConn >= 0) {
                strDelay = szPdown.substring(0, posHttpMaxConn);
            } else {
                strDelay = szPdown;
            }
            m_ulHttpDelay = Integer.parseInt(strDelay);
        } else if (szTemp.startsWith("P7=")) {
            szPdown = szPdown.substring("P7=".length());
            int posP2PMaxConn = szPdown.indexOf("|");
            String strP2PMaxConn = "";
            if (posP2PMaxConn >= 0) {
                strP2PMaxConn = szPdown.substring(0, posP2PMaxConn);
            } else {
                strP2PMaxConn = szPdown;
            }
            int nP2PMaxConn = Integer.parseInt(strP2PMaxConn);
            // Out-of-range counts are ignored rather than clamped. P7=3 or P7=200 keeps the
            // previous value (50 by default), while P7=80 stores 80.
            if (nP2PMaxConn >= 5 && nP2PMaxConn <= 100) {
                m_ulP2PMaxConn = nP2PMaxConn;
            }
        } else if (szTemp.startsWith("P8=")) {
            szPdown = szPdown.substring("P8=".length());
            int posP2PMaxConn = szPdown.indexOf("|");
            String strRest = "";
            if (posP2PMaxConn >= 0) {
                strRest = szPdown.substring(0, posP2PMaxConn);
            } else {
                strRest = szPdown;
            }
            m_bReSeed = Integer.parseInt(strRest) > 0 ? true : false;
        } else if (szTemp.startsWith("P11=")) {
            szPdown = szPdown.substring("P11=".length());
            int posP2PMaxConn = szPdown.indexOf("|");
            String strRest = "";
            if (posP2PMaxConn >= 0) {
                strRest = szPdown.substring(0, posP2PMaxConn);
            } else {
                strRest = szPdown;
            }
            m_bReSeedTrt = Integer.parseInt(strRest) > 0 ? true : false;
        } else if (szTemp.startsWith("P9=")) {
            szPdown = szPdown.substring("P9=".length());
            int posTorrentDelay = szPdown.indexOf("|");
            String strTorrentDelay = "";
            if (posTorrentDelay >= 0) {
                strTorrentDelay = szPdown.substring(0, posTorrentDelay);
            } else {
                strTorrentDelay = szPdown;
            }
            m_ulTorrentDelay = Integer.parseInt(strTorrentDelay);
            // Capped at 300, so P9=900 stores 300. Negative values pass through unchanged.
            if (m_ulTorrentDelay > 5 * 60) {
                m_ulTorrentDelay = 5 * 60;
            }
        } else if (szTemp.startsWith("H3=")) {
            szPdown = szPdown.substring("H3=".length());
            int posHttpMaxConn = szPdown.indexOf("|");
            String strRestartTime = "";
            if (posHttpMaxConn >= 0) {
                strRestartTime = szPdown.substring(0, posHttpMaxConn);
            } else {
                strRestartTime = szPdown;
            }
            m_ulDownTimeup = Integer.parseInt(strRestartTime);
        } else if (szTemp.startsWith("H9=")) {
            szPdown = szPdown.substring("H9=".length());
            int posHttpMaxConn = szPdown.indexOf("|");
            String strHttpLow = "";
            if (posHttpMaxConn >= 0) {
                strHttpLow = szPdown.substring(0, posHttpMaxConn);
            } else {
                strHttpLow = szPdown;
            }
            m_bUrlPriority = Integer.parseInt(strHttpLow) > 0 ? true : false;
        } else if (szTemp.startsWith("P6=")) {
            szPdown = szPdown.substring("P6=".length());
            int posHttpMaxConn = szPdown.indexOf("|");
            String strDisableP2p = "";
            if (posHttpMaxConn >= 0) {
                strDisableP2p = szPdown.substring(0, posHttpMaxConn);
            } else {
                strDisableP2p = szPdown;
            }
            // Any nonzero value, negatives included, clears bit value 1 and records the ban for
            // later P2 segments. P6=0 changes nothing, so an earlier ban is never lifted.
            if (Integer.parseInt(strDisableP2p) != 0) {
                m_ulDownType &= ~1;
                m_bForbitP2p = true;
            }
        } else if (szTemp.startsWith("P2=")) {
            szPdown = szPdown.substring("P2=".length());
            int posId = szPdown.indexOf("|");
            if (posId >= 0) {
                m_HashID = szPdown.substring(0, posId).trim();
            } else {
                m_HashID = szPdown.trim();
            }
            // The hash text must be exactly 40 characters; anything else is stored as empty, and
            // an empty hash never sets bit value 1.
            if (m_HashID.length() != 40) {
                m_HashID = "";
            }

            // The order relative to P6 does not matter for the bit. If P6 came first, this test
            // fails; if P6 comes later, it clears the bit again.
            if ((m_HashID.length() > 0) && (m_bForbitP2p == false)) {
                m_ulDownType |= 1;
            }
        } else if (szTemp.startsWith("P22=")) {
            szPdown = szPdown.substring("P22=".length());
            int posId = szPdown.indexOf("|");
            String strP2P = "";
            if (posId >= 0) {
                strP2P = szPdown.substring(0, posId);
            } else {
                strP2P = szPdown;
            }
            m_nP2pDelayTime = Integer.parseInt(strP2P);
            // The flag is only ever raised here, so a later P22=0 updates the time but leaves
            // IsP2pDelay true.
            if (m_nP2pDelayTime > 0) {
                m_bP2pDelay = true;
            }
        } else if (szTemp.startsWith("B3=")) {
            szPdown = szPdown.substring("B3=".length());
            int posId = szPdown.indexOf("|");
            if (posId >= 0) {
                m_MD5 = szPdown.substring(0, posId).trim();
            } else {
                m_MD5 = szPdown.trim();
            }
        } else if (szTemp.startsWith("P13=")) {
            szPdown = szPdown.substring("P13=".length());
            int posId = szPdown.indexOf("|");
            String strRestTemp = "";
            if (posId >= 0) {
                strRestTemp = szPdown.substring(0, posId);
            } else {
                strRestTemp = szPdown;
            }
            if (Integer.parseInt(strRestTemp) > 0) {
                m_bJoinPrivate = true;
            } else {
                m_bJoinPrivate = false;
            }
        } else if (szTemp.startsWith("C3=")) {
            szPdown = szPdown.substring("C3=".length());
            int posP2PMaxConn = szPdown.indexOf("|");
            String strRest = "";
            if (posP2PMaxConn >= 0) {
                strRest = szPdown.substring(0, posP2PMaxConn);
            } else {
                strRest = szPdown;
            }
            m_bInquireP2S = Integer.parseInt(strRest) > 0 ? true : false;
        } else if (szTemp.startsWith("P15=")) {

        } else if (szTemp.startsWith("P16=")) {

        } else if (szTemp.startsWith("P18=")) {
            szPdown = szPdown.substring("P18=".length());
            int posCP2P = szPdown.indexOf("|");
            String strTCP2P = "";
            if (posCP2P >= 0) {
                strTCP2P = szPdown.substring(0, posCP2P);
            } else {
                strTCP2P = szPdown;
            }
            if (Integer.parseInt(strTCP2P) > 0) {
                m_bFileShareDelete = true;
            } else {
                m_bFileShareDelete = false;
            }
        } else if (szTemp.startsWith("P19=")) {
            szPdown = szPdown.substring("P19=".length());
            int posCP2P = szPdown.indexOf("|");
            String strTCP2P = "";
            if (posCP2P >= 0) {
                strTCP2P = szPdown.substring(0, posCP2P);
            } else {
                strTCP2P = szPdown;
            }
            if (Integer.parseInt(strTCP2P) > 0) {
                m_bTFW = true;
            } else {
                m_bTFW = false;
            }
        } else if (szTemp.startsWith("P20=")) {
            szPdown = szPdown.substring("P20=".length());
            int posCP2P = szPdown.indexOf("|");
            String strTCP2P = "";
            if (posCP2P >= 0) {
                strTCP2P = szPdown.substring(0, posCP2P);
            } else {
                strTCP2P = szPdown;
            }
            m_ulDUQuota = Integer.parseInt(strTCP2P);
        }
    }

    public String GetPdownUrl() {
        return m_PdownUrl;
    }

    public String GetHttpUrl() {
        return m_HttpUrl;
    }

    public String GetHttpsUrl() {
        // Null when no https segment was parsed, because m_HttpsUrl has no initialiser. GetHttpUrl
        // returns an empty string in the same case.
        return m_HttpsUrl;
    }

    public String GetSeedSrvHost() {
        return m_SeedSrvHost;
    }

    public String GetFileHash() {
        return m_HashID;
    }

    public String GetFileHashW() {
        return m_WHashID;
    }

    public long GetFileLength() {
        // 0 when B2 was missing or its value was above the limit checked in FetchKeyword.
        return m_ul64FileLength;
    }

    public int GetHttpRetry() {
        return m_ulHttpRetry;
    }

    public int GetHttpMaxConn() {
        return m_ulHttpMaxConn;
    }

    public int GetAppModule() {
        return m_ulAppModule;
    }

    public String GetAppName() {
        // Null until an S3 segment is parsed.
        return m_strAppName;
    }

    public int GetDownloadType() {
        // Bit value 2 comes from an http or https segment, and bit value 1 from a valid P2 hash
        // unless P6 forbade it. The result is 0 when neither appeared.
        return m_ulDownType;
    }

    public int GetHttpDelaySec() {
        return m_ulHttpDelay;
    }

    public int GetTorrentDelay() {
        return m_ulTorrentDelay;
    }

    public int GetDownTimeup() {
        // -1 until an H3 segment is parsed.
        return m_ulDownTimeup;
    }

    public int GetP2PMaxConn() {
        // 50 unless a P7 value between 5 and 100 was parsed.
        return m_ulP2PMaxConn;
    }

    public boolean IsReSeed() {
        return m_bReSeed;
    }

    public boolean IsReSeedTrt() {
        return m_bReSeedTrt;
    }

    public boolean IsP2pDelay() {
        return m_bP2pDelay;
    }

    public int GetP2pDelayTime() {
        return m_nP2pDelayTime;
    }

    public boolean IsUrlPriority() {
        return m_bUrlPriority;
    }

    public boolean IsDisableLanPeer() {
        return m_disable_lan_peer;
    }

    public boolean IsV3Task() {
        return m_bV3Task;
    }

    public boolean IsJoinPrivate() {
        return m_bJoinPrivate;
    }

    public boolean IsFileShareDelete() {
        return m_bFileShareDelete;
    }

    public boolean IsTFW() {
        return m_bTFW;
    }

    public boolean IsMobileMgr() {
        return m_bMobileMgr;
    }

    public boolean IsInquireP2S() {
        return m_bInquireP2S;
    }

    public int GetDUQuota() {
        return m_ulDUQuota;
    }

    public String GetMD5() {
        return m_MD5;
    }

    public boolean IsHttps() {
        return m_bHttps;
    }

    private String m_PdownUrl = "";
    private String m_HttpUrl = "";
    private String m_HttpsUrl;
    private String m_SeedSrvHost = "";
    private String m_WHashID = "";
    private String m_HashID = "";
    private String m_MD5 = "";
    private long m_ul64FileLength = 0;
    private int m_ulHttpRetry = 20;
    private int m_ulHttpMaxConn = 5;
    private int m_ulAppModule;
    private String m_strAppName;
    /**
     * Bit flags combined by OR: P2 adds 1, http and https add 2, and a nonzero P6 removes 1.
     */
    private int m_ulDownType = 0;
    private int m_ulHttpDelay = 0;
    private int m_ulP2PMaxConn = 50;
    private boolean m_bReSeed = false;
    private boolean m_bReSeedTrt = false;
    /**
     * Set by a nonzero P6 and read by the P2 branch; parsing never clears it.
     */
    private boolean m_bForbitP2p = false;
    private boolean m_bUrlPriority = false;
    private int m_ulTorrentDelay = 0;
    private int m_ulDownTimeup = -1;
    private boolean m_disable_lan_peer = false;
    private boolean m_bV3Task = false;
    private boolean m_bJoinPrivate = false;
    private boolean m_bP2pDelay = false;
    private int m_nP2pDelayTime = 0;
    private boolean m_bInquireP2S = false;
    private boolean m_bFileShareDelete = false;
    private boolean m_bTFW = false;
    private boolean m_bMobileMgr = false;
    private int m_ulDUQuota = 0;
    private boolean m_bHttps = false;
}
