/*
 * Holds mutable static state shared by the whole engine (the log switch, cache and disk counters,
 * tracker and local address settings, and the peer id) next to stateless helpers. The byte helpers
 * read and write big-endian (B) or little-endian (L) values at an offset and check no bounds
 * beyond the array's own. SaveMemFile and LoadMemFile form a pair: one writes a bitfield and a
 * 16-byte trailer, and the other accepts the file only when that trailer matches.
 */
package com.qihoo.pdown.uitls;

import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.zip.CRC32;

/**
 * Process-wide settings, counters and byte helpers of the download engine.
 * Hosts are settings (system properties) that point at this machine or resolve nowhere:
 * pdown.tracker.host (tracker host, default "tracker.invalid"), pdown.tracker.port (its UDP port, default 80),
 * pdown.tracker.login ("true" to log in to the tracker), pdown.local.ip (the engine's own address for its
 * UDP socket, default the first non-loopback IPv4), pdown.httpdns.urls (comma-separated HTTP-DNS URLs, default none).
 */
public class Base {
    public static volatile boolean openlog = false;
    public static String LogFile = "Log.txt";
    public static String MainVersion = "";
    public static final String PdownVersion = "1.0.0";
    public static int Android_OSVersion = 0;
    public static volatile long utp_current_ms = 0;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes.
     */
    public static int cacheSizeLimit = 16 * 1024 * 1024;
    public static int NetworkLimitSpeed = 0;
    public static int OOMState = 0;
    public static long OOMStateTime = 0;
    public static long cacheDatasize = 0;
    public static long MaxcacheDatasize = 0;
    public static int MaxDiskDequeSize = 0;
    public static int DiskMgrLoad = 0;
    /** seconds a synchronous disk call waits; the "timeout" config */
    public static int taskTimeout = 60;
    public static volatile int sumTaskNum = 0;
    public static int natModel = 0;
    public static int NATtype = 0;
    public static boolean InetSocketAddressBlock = false;
    /**
     * Splits the setting on commas and drops the spaces around them, so " a , b " gives {a, b} and
     * a blank setting gives an empty array, never null.
     */
    public static String[] proxy_url = splitSetting(System.getProperty("pdown.httpdns.urls", ""));
    public static String TRACKER_SERVER_HOST = System.getProperty("pdown.tracker.host", "tracker.invalid");
    /**
     * Integer.getInteger falls back to 80 when the property is missing or is not a number.
     */
    public static int TRACKER_SERVER_PORT = Integer.getInteger("pdown.tracker.port", 80);
    public static String LocalIP = System.getProperty("pdown.local.ip");
    public static byte[] HostByteIP = new byte[4];
    public static int WanIP = 0;
    public static byte[] peerId = new byte[20];
    public static int UdplistenPort = 0;
    public static int TcplistenPort = 0;
    /**
     * Only "true", in any letter case, turns login on; any other value leaves it off.
     */
    public static boolean LogInTracker = Boolean.parseBoolean(System.getProperty("pdown.tracker.login", "false"));
    public static long getLocalHosttime = 0;
    public static volatile boolean TrackerSendFail = false;
    public static final int SHA1HashSize = 20;

    /**
     * Captured when the class loads; GetTickCount measures from here.
     */
    private static final long START_NANOS = System.nanoTime();
    /**
     * The trailer is 8 + 4 + 4 bytes: file length, type, bitfield length.
     */
    private static final int INDEX_TRAILER = 16;

    private static String[] splitSetting(String value) {
        // Trimming first matters: a blank string split on commas would give one empty entry
        // instead of none.
        return value.trim().length() == 0 ? new String[0] : value.trim().split("\\s*,\\s*");
    }

    /** milliseconds since the engine class was loaded; monotonic */
    public static long GetTickCount() {
        // Adding 1 keeps every result at 1 or more, even right at class load; subtracting nanoTime
        // values stays correct even when nanoTime wraps.
        return (System.nanoTime() - START_NANOS) / 1000000L + 1;
    }

    public static int byteToInt(byte[] b, int off) {
        // Masking with 0xff stops negative bytes from sign-extending; {0x00, 0x00, 0x01, 0x02}
        // gives 258.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static short byteToShort(byte[] b, int off) {
        // {0xFF, 0xFE} gives the short -2; pass it to Tounsigned to get 65534.
        return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
    }

    public static int bytesToInt(byte[] b) {
        // Only the first four bytes are read.
        return byteToInt(b, 0);
    }

    /**
     * Writes big-endian: 258 becomes 00 00 01 02.
     */
    public static void toByteArrayB(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * Only an argument of type short reaches this overload; an int expression goes to the 4-byte
     * overload above unless it is cast.
     */
    public static void toByteArrayB(byte[] b, int off, short v) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    /**
     * Writes little-endian: 258 becomes 02 01 00 00.
     */
    public static void toByteArrayL(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }

    public static int htonl(int v) {
        // Swaps the bytes every time, whatever the machine's order: 0x01020304 becomes 0x04030201.
        return Integer.reverseBytes(v);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(InetSocketAddress a, InetSocketAddress b) {
        if (a == null || b == null) {
            // Two nulls are equal; a single null is not.
            return a == b;
        }
        // An address with no resolved InetAddress never matches, not even itself.
        return a.getPort() == b.getPort() && a.getAddress() != null && a.getAddress().equals(b.getAddress());
    }

    public static String Hash2Char(byte[] hash) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
            // Gives two lowercase hex digits per byte, so {0x0A, 0xFF} gives "0aff" and a 20-byte
            // hash gives 40 characters.
            sb.append(String.format("%02x", hash[i] & 0xff));
        }
        return sb.toString();
    }

    public static boolean String2Hash(String hex, byte[] out) {
        // A null or short string returns false and leaves out untouched; characters past
        // out.length * 2 are ignored.
        if (hex == null || hex.length() < out.length * 2) {
            return false;
        }
        for (int i = 0; i < out.length; i++) {
            // A non-hex pair throws NumberFormatException and leaves out partly filled.
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return true;
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // An odd length drops the last character: "abc" gives one byte.
        byte[] out = new byte[hex.length() / 2];
        String2Hash(hex, out);
        return out;
    }

    /** dotted IPv4 to int, first octet in the high byte */
    public static int ipToInt(String ip) {
        String[] p = ip.trim().split("\\.");
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v = (v << 8) | (Integer.parseInt(p[i]) & 0xff);
        }
        return v;
    }

    public static String intToIp(int ip) {
        // The >>> shifts keep octets of 128 or more right when the int is negative.
        return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
    }

    public static InetAddress IPStringtoInetAddress(String ip) {
        try {
            int v = ipToInt(ip);
            // getByAddress with four raw bytes does no name lookup; any parse failure above ends
            // in null.
            return InetAddress.getByAddress(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
        } catch (Exception e) {
            return null;
        }
    }

    public static String getLocalIPAddress(boolean ipv4) {
        if (LocalIP != null) {
            // A configured address is returned as it is, whatever ipv4 says.
            return LocalIP;
        }
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                for (Enumeration<InetAddress> ads = en.nextElement().getInetAddresses(); ads.hasMoreElements(); ) {
                    InetAddress a = ads.nextElement();
                    if (!a.isLoopbackAddress() && (!ipv4 || a instanceof Inet4Address)) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "127.0.0.1";
    }

    public static int Tounsigned(short s) {
        return s & 0xFFFF;
    }

    /** a power-of-two multiple of 16 KiB, at most 512 KiB, giving no more than 1024 pieces when it can */
    public static int CalcPieceSize(long fileLen) {
        int size = 16384;
        // Uses ceiling division: 100 MiB needs 6400, 3200 and 1600 pieces at 16, 32 and 64 KiB,
        // then 800 at 128 KiB, so 131072 is returned. Past 512 MiB the size stops at 512 KiB and
        // there are more pieces (1 GiB gives 2048). A length of 0 or less gives 16384.
        while (size < 512 * 1024 && (fileLen + size - 1) / size > 1024) {
            size <<= 1;
        }
        return size;
    }

    /** percent-encodes as UTF-8 every byte outside printable ASCII, and spaces; '/' stays */
    public static String Utf8URLencode(String path) {
        if (path == null) {
            return "";
        }
        try {
            // UTF-8 is a standard charset on every Java platform, so the catch below returns the
            // path unchanged only in theory.
            byte[] b = path.getBytes("UTF-8");
            StringBuilder sb = new StringBuilder();
            for (byte c : b) {
                int v = c & 0xff;
                // "a b/é" becomes "a%20b/%C3%A9". '%' is below 0x7f, so an already encoded path
                // passes through unchanged.
                if (v <= 0x20 || v >= 0x7f) {
                    sb.append(String.format("%%%02X", v));
                } else {
                    sb.append((char) v);
                }
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            return path;
        }
    }

    public static int UTP_CRC32Buffer(byte[] buf, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(buf, off, len);
        // CRC32 gives an unsigned 32-bit value in a long; the cast keeps the low 32 bits, so
        // values above 0x7FFFFFFF come back negative.
        return (int) crc.getValue();
    }

    /**
     * Reads an index file: the bitfield, then a 16-byte trailer (file length as 8 bytes, type as
     * 4 bytes, bitfield length as 4 bytes, all big-endian). pLen[0] is the room in buf and comes back
     * as the bitfield length. Returns the type (1 = piece bitfield, 2 = slice bitfield), 0 on failure.
     */
    public static int LoadMemFile(String path, byte[] buf, int[] pLen, long[] fileLen) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path, "r");
            long size = raf.length();
            // A file of 16 bytes or less has no bitfield.
            if (size <= INDEX_TRAILER) {
                return 0;
            }
            int bfLen = (int) (size - INDEX_TRAILER);
            // Refuses before reading when the bitfield is larger than the caller's room; pLen
            // stays unchanged.
            if (bfLen > pLen[0] || bfLen > buf.length) {
                return 0;
            }
            raf.readFully(buf, 0, bfLen);
            // readLong and readInt read big-endian, which matches SaveMemFile.
            long len = raf.readLong();
            int type = raf.readInt();
            int storedLen = raf.readInt();
            // The stored length has to equal the real one, so a cut or extended file is refused: a
            // 116-byte file needs a stored length of 100.
            if (storedLen != bfLen || len <= 0 || (type != 1 && type != 2)) {
                return 0;
            }
            // The outputs are set only on success.
            pLen[0] = bfLen;
            fileLen[0] = len;
            return type;
        } catch (Exception e) {
            return 0;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** writes an index file in the format LoadMemFile reads */
    public static boolean SaveMemFile(String path, byte[] bitfield, int len, long fileLen, int type) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(path, "rw");
            // Truncating first keeps the trailer at the very end; if an older, longer index were
            // overwritten, stale bytes after the trailer would make LoadMemFile refuse the file.
            raf.setLength(0);
            raf.write(bitfield, 0, len);
            raf.writeLong(fileLen);
            raf.writeInt(type);
            // The file ends up exactly len + 16 bytes long.
            raf.writeInt(len);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Both rate checks say false, and the limit and availability below are 0, whatever the
     * settings say.
     */
    public static boolean P2SP_IsUpRateControl() {
        return false;
    }

    public static boolean P2SP_IsDownRateControl() {
        return false;
    }

    public static int P2SP_GetDownLimit() {
        return 0;
    }

    public static int P2SP_GetDownAvail() {
        return 0;
    }

    /** libutp: lhs is before rhs in unsigned 32-bit wrapping order */
    public static boolean wrapping_compare_less(int lhs, int rhs) {
        // Equal values give false. With lhs = -1 (0xFFFFFFFF) and rhs = 1, the forward distance 2
        // is smaller than 0xFFFFFFFE, so -1 counts as before 1 across the wrap.
        return Integer.compareUnsigned(rhs - lhs, lhs - rhs) < 0;
    }
}
