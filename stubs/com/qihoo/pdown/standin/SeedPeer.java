/*
 * Stand-in for a seeding peer of the download engine's P2P network (the vendor's peers can't be had).
 * It runs on 127.0.0.1, logs in to the tracker and shares its resource hash, then accepts the engine's
 * connections over the engine's uTP variant (CUTPClientSocket / CUTPSocket: 30-byte big-endian header
 * with a zero flag word, SYN carrying the info hash and peer id, STATE acks, in-order DATA) and answers
 * the peer messages of CP2PClient: the handshake with its own handshake and bitfield,
 * INTERESTED with UNCHOKE, and each REQUEST with a PIECE read from the file on disk. The pieces it
 * holds are those that the file on disk already covers (a file shorter than the full length is a
 * partial copy).
 */
package com.qihoo.pdown.standin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SeedPeer implements Runnable {
    private static final int ST_DATA = 0, ST_FIN = 1, ST_STATE = 2, ST_RESET = 3, ST_SYN = 4;
    private static final int UTP_VERSION = 1;
    private static final int EXT_INFOHASH = 3;
    private static final int HEADER = 30;
    private static final int PAYLOAD = 1378; // the engine reads datagrams of at most 2048 bytes
    private static final int WINDOW = 32;
    private static final int RESEND_MS = 1000;
    private static final int WINDOW_BYTES = 1 << 20;
    private static final byte NAT_OPEN = 1; // BigNatType.NatTypeOpen: the engine connects at once
    private static final int UNCHOKE = 1, INTERESTED = 2, BITFIELD = 5, REQUEST = 6, PIECE = 7;
    private static final int MAX_REQUEST = 128 * 1024;

    private final DatagramSocket socket;
    private final RandomAccessFile file;
    private final long fileLength;
    private final int pieceSize;
    private final byte[] infoHash;
    private final byte[] peerId = new byte[20];
    private final byte[] bitfield;
    private final Map<InetSocketAddress, Conn> conns = new HashMap<>();
    private final CountDownLatch shared = new CountDownLatch(1);
    private final Random random = new Random();
    private final Thread thread;

    /**
     * @param path       the file on disk, the first bytes of the resource (all of it for a full seed)
     * @param fileLength the resource's full length
     * @param pieceSize  the protocol's piece size for that length
     * @param infoHash   the resource's 20-byte hash
     * @param tracker    where the tracker listens
     */
    public SeedPeer(File path, long fileLength, int pieceSize, byte[] infoHash, InetSocketAddress tracker)
            throws IOException, InterruptedException {
        this.file = new RandomAccessFile(path, "r");
        this.fileLength = fileLength;
        this.pieceSize = pieceSize;
        this.infoHash = infoHash.clone();
        int pieces = (int) ((fileLength + pieceSize - 1) / pieceSize);
        bitfield = new byte[(pieces + 7) / 8];
        for (int i = 0; i < pieces; i++) {
            if (Math.min((long) (i + 1) * pieceSize, fileLength) <= file.length()) {
                bitfield[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        System.arraycopy("360P0000".getBytes("US-ASCII"), 0, peerId, 0, 8);
        for (int i = 8; i < 20; i++) {
            peerId[i] = (byte) random.nextInt(256);
        }
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        socket.setSoTimeout(20);
        thread = new Thread(this, "SeedPeer");
        thread.setDaemon(true);
        thread.start();
        for (int tries = 0; tries < 3 && shared.getCount() > 0; tries++) {
            ByteBuffer login = trackerHead(44, TrackerServer.LOGIN, tries * 92);
            login.put(peerId).putInt(0).putShort((short) socket.getLocalPort()).put(NAT_OPEN);
            send(login.array(), login.capacity(), tracker);
            ByteBuffer share = trackerHead(48, TrackerServer.ADDRESOURCE, tries * 92 + 44);
            share.put(peerId).put(infoHash);
            send(share.array(), share.capacity(), tracker);
            shared.await(1, TimeUnit.SECONDS);
        }
        if (shared.getCount() > 0) {
            close();
            throw new IOException("tracker did not take the share");
        }
    }

    public void close() throws IOException, InterruptedException {
        socket.close();
        thread.join(2000);
        file.close();
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                onDatagram(ByteBuffer.wrap(buf, 0, packet.getLength()).slice(),
                        (InetSocketAddress) packet.getSocketAddress());
            } catch (SocketTimeoutException e) {
                // no datagram: only the timer work below
            } catch (IOException e) {
                break;
            }
            long now = System.currentTimeMillis();
            for (Conn c : conns.values()) {
                c.timer(now);
            }
        }
    }

    private void onDatagram(ByteBuffer in, InetSocketAddress from) throws IOException {
        if (in.limit() >= 8 && in.getInt(0) != 0) {
            if (in.getShort(2) == TrackerServer.ADDRESOURCE && in.limit() > 8 && in.get(8) == 0) {
                shared.countDown();
            }
            return;
        }
        if (in.limit() < HEADER || (in.get(8) & 0xF) != UTP_VERSION) {
            return;
        }
        int type = (in.get(8) >> 4) & 0xF;
        short connId = in.getShort(10);
        short seq = in.getShort(24);
        Conn c = conns.get(from);
        if (type == ST_SYN) {
            byte[] hash = new byte[20];
            if (in.get(9) == EXT_INFOHASH && in.limit() >= HEADER + 42) {
                in.position(HEADER + 2);
                in.get(hash);
            }
            if (!Arrays.equals(hash, infoHash)) {
                sendHeader(from, ST_RESET, connId, (short) random.nextInt(), seq);
                return;
            }
            if (c == null || c.sendId != connId) {
                c = new Conn(from, connId, seq);
                conns.put(from, c);
            }
            c.sendState();
            return;
        }
        if (c == null || connId != (short) (c.sendId + 1)) {
            return;
        }
        if (type == ST_RESET) {
            conns.remove(from);
            return;
        }
        c.onAck(in.getShort(26));
        if (type == ST_DATA || type == ST_FIN) {
            int pos = HEADER;
            for (int ext = in.get(9); ext != 0 && pos + 2 <= in.limit(); ) {
                int next = in.get(pos);
                pos += 2 + (in.get(pos + 1) & 0xFF);
                ext = next;
            }
            if (pos <= in.limit()) {
                c.onData(seq, in, pos);
            }
            c.sendState();
            if (type == ST_FIN) {
                conns.remove(from);
            }
        }
    }

    private void send(byte[] data, int len, InetSocketAddress to) throws IOException {
        socket.send(new DatagramPacket(data, len, to));
    }

    private void sendHeader(InetSocketAddress to, int type, short connId, short seq, short ack) throws IOException {
        byte[] packet = new byte[HEADER];
        header(ByteBuffer.wrap(packet), type, connId, seq, ack, 0);
        send(packet, HEADER, to);
    }

    private static void header(ByteBuffer b, int type, short connId, short seq, short ack, int payload) {
        b.putInt(0, 0); // flag: zero marks uTP for the engine's tracker socket
        b.putInt(4, 0); // crc 0: not checked
        b.put(8, (byte) (type << 4 | UTP_VERSION));
        b.put(9, (byte) 0);
        b.putShort(10, connId);
        b.putInt(12, (int) System.currentTimeMillis());
        b.putInt(16, 0);
        b.putInt(20, WINDOW_BYTES);
        b.putShort(24, seq);
        b.putShort(26, ack);
        b.putShort(28, (short) payload);
    }

    private static ByteBuffer trackerHead(int len, short command, int sequence) {
        ByteBuffer b = ByteBuffer.allocate(len);
        b.putShort((short) len).putShort(command).putInt(sequence);
        return b;
    }

    /** One connection from the engine: this side accepted it, its ids follow from the SYN. */
    private class Conn {
        final InetSocketAddress addr;
        final short sendId;
        short seq = (short) random.nextInt();
        short ack;
        boolean handshaken;
        byte[] stream = new byte[64 * 1024];
        int streamLen;
        final Map<Short, byte[]> reorder = new HashMap<>();
        final ArrayDeque<byte[]> pending = new ArrayDeque<>();
        final ArrayDeque<byte[]> unacked = new ArrayDeque<>();
        long lastProgress;

        Conn(InetSocketAddress addr, short sendId, short synSeq) {
            this.addr = addr;
            this.sendId = sendId;
            this.ack = synSeq;
        }

        void sendState() throws IOException {
            sendHeader(addr, ST_STATE, sendId, seq, ack);
        }

        void onAck(short ackNr) throws IOException {
            boolean progress = false;
            while (!unacked.isEmpty() && (short) (ackNr - ByteBuffer.wrap(unacked.peek()).getShort(24)) >= 0) {
                unacked.poll();
                progress = true;
            }
            if (progress) {
                lastProgress = System.currentTimeMillis();
                pump();
            }
        }

        void onData(short pktSeq, ByteBuffer in, int pos) throws IOException {
            int ahead = (short) (pktSeq - ack);
            byte[] data = new byte[in.limit() - pos];
            in.position(pos);
            in.get(data);
            if (ahead == 1) {
                ack = pktSeq;
                append(data);
                for (byte[] next; (next = reorder.remove((short) (ack + 1))) != null; ) {
                    ack++;
                    append(next);
                }
                process();
            } else if (ahead > 1 && ahead < 512) {
                reorder.put(pktSeq, data);
            }
        }

        void append(byte[] data) {
            if (streamLen + data.length > stream.length) {
                stream = Arrays.copyOf(stream, Math.max(stream.length * 2, streamLen + data.length));
            }
            System.arraycopy(data, 0, stream, streamLen, data.length);
            streamLen += data.length;
        }

        void process() throws IOException {
            int pos = 0;
            while (true) {
                ByteBuffer b = ByteBuffer.wrap(stream, pos, streamLen - pos).slice();
                if (!handshaken) {
                    if (b.remaining() < 68) {
                        break;
                    }
                    byte[] hash = Arrays.copyOfRange(stream, pos + 28, pos + 48);
                    if (stream[pos] != 19 || !Arrays.equals(hash, infoHash)) {
                        sendHeader(addr, ST_RESET, sendId, seq, ack);
                        conns.remove(addr);
                        return;
                    }
                    handshaken = true;
                    pos += 68;
                    ByteBuffer hs = ByteBuffer.allocate(68);
                    hs.put((byte) 19).put("360P protocol".getBytes("US-ASCII"));
                    hs.position(28);
                    hs.put(infoHash).put(peerId);
                    queue(hs.array());
                    queue(message(BITFIELD, bitfield.length).put(bitfield).array());
                    continue;
                }
                if (b.remaining() < 4 || b.remaining() < 4 + b.getInt(0)) {
                    break;
                }
                int len = b.getInt(0);
                pos += 4 + len;
                if (len == 0) {
                    continue; // keep-alive
                }
                int id = b.get(4);
                if (id == INTERESTED) {
                    queue(message(UNCHOKE, 0).array());
                } else if (id == REQUEST && len == 13) {
                    int index = b.getInt(5);
                    int begin = b.getInt(9);
                    int length = b.getInt(13);
                    long offset = (long) index * pieceSize + begin;
                    if (index >= 0 && index < bitfield.length * 8
                            && (bitfield[index / 8] & (0x80 >> (index % 8))) != 0
                            && begin >= 0 && length > 0 && length <= MAX_REQUEST
                            && begin + length <= pieceSize && offset + length <= fileLength) {
                        ByteBuffer piece = message(PIECE, 8 + length).putInt(index).putInt(begin);
                        file.seek(offset);
                        file.readFully(piece.array(), 13, length);
                        queue(piece.array());
                    }
                }
            }
            System.arraycopy(stream, pos, stream, 0, streamLen - pos);
            streamLen -= pos;
        }

        ByteBuffer message(int id, int payload) {
            ByteBuffer b = ByteBuffer.allocate(5 + payload);
            b.putInt(1 + payload).put((byte) id);
            return b;
        }

        /** Each message starts a packet of its own: the engine reads the handshake packet whole. */
        void queue(byte[] msg) throws IOException {
            for (int off = 0; off < msg.length; off += PAYLOAD) {
                pending.add(Arrays.copyOfRange(msg, off, Math.min(msg.length, off + PAYLOAD)));
            }
            pump();
        }

        void pump() throws IOException {
            while (unacked.size() < WINDOW && !pending.isEmpty()) {
                byte[] chunk = pending.poll();
                byte[] packet = new byte[HEADER + chunk.length];
                header(ByteBuffer.wrap(packet), ST_DATA, sendId, seq++, ack, chunk.length);
                System.arraycopy(chunk, 0, packet, HEADER, chunk.length);
                if (unacked.isEmpty()) {
                    lastProgress = System.currentTimeMillis();
                }
                unacked.add(packet);
                send(packet, packet.length, addr);
            }
        }

        void timer(long now) {
            if (!unacked.isEmpty() && now - lastProgress > RESEND_MS) {
                lastProgress = now;
                try {
                    for (byte[] packet : unacked) {
                        ByteBuffer.wrap(packet).putShort(26, ack);
                        send(packet, packet.length, addr);
                    }
                } catch (IOException e) {
                    // the socket is closing
                }
            }
        }
    }
}
