/*
 * Stand-in for the vendor's UDP tracker of the download engine's P2P speed-up (CTrackerAgent talks to it).
 * It runs on 127.0.0.1; the engine finds it through the tracker host and port settings in
 * com.qihoo.pdown.uitls.Base. It speaks the format that CTrackerAgent sends and reads, all big-endian
 * behind an 8-byte head (length, command, sequence, echoed in the reply): login, heartbeat, logout,
 * share / unshare of a resource hash and get-peers. A peer is known by its peer id from its login,
 * at the address the login came from; get-peers returns the logged-in peers that share the hash.
 */
package com.qihoo.pdown.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackerServer implements Runnable {
    public static final short LOGIN = 0x0301;
    public static final short LOGOUT = 0x0302;
    public static final short HEART = 0x0303;
    public static final short ADDRESOURCE = 0x0304;
    public static final short DELRESOURCE = 0x0305;
    public static final short HEART_V2 = 0x0340;
    public static final short GETPEERS_V2 = 0x0350;
    private static final int MAX_PEERS = 50;

    private static class Peer {
        byte[] id;
        InetSocketAddress addr;
        byte nat;
        final Set<String> hashes = new HashSet<>();
    }

    private final DatagramSocket socket;
    private final Thread thread;
    private final Map<String, Peer> peers = new HashMap<>();
    private final Map<Short, Integer> seen = new HashMap<>();

    public TrackerServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(this, "TrackerServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** How many requests with this command arrived. */
    public synchronized int count(short command) {
        Integer n = seen.get(command);
        return n == null ? 0 : n;
    }

    public void close() throws InterruptedException {
        socket.close();
        thread.join(2000);
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                ByteBuffer in = ByteBuffer.wrap(buf, 0, packet.getLength()).slice();
                if (in.limit() < 8 || in.getShort(0) != in.limit()) {
                    continue;
                }
                ByteBuffer out = handle(in, (InetSocketAddress) packet.getSocketAddress());
                if (out != null) {
                    socket.send(new DatagramPacket(out.array(), out.position(), packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or one datagram could not be answered
            }
        }
    }

    private synchronized ByteBuffer handle(ByteBuffer in, InetSocketAddress from) {
        short command = in.getShort(2);
        int sequence = in.getInt(4);
        seen.put(command, count(command) + 1);
        if (in.limit() < 28) {
            return null;
        }
        String id = hex(in, 8, 20);
        Peer peer = peers.get(id);
        switch (command) {
            case LOGIN: {
                if (in.limit() < 44) {
                    return null;
                }
                peer = new Peer();
                peer.id = new byte[20];
                in.position(8);
                in.get(peer.id);
                peer.addr = from;
                peer.nat = in.get(34);
                peers.put(id, peer);
                ByteBuffer out = head(16, LOGIN, sequence);
                out.put(from.getAddress().getAddress());
                out.putShort((short) from.getPort());
                out.put((byte) 0); // logged in
                out.put((byte) 0);
                return out;
            }
            case HEART_V2: {
                ByteBuffer out = head(12, HEART, sequence);
                out.put((byte) (peer != null ? 0 : 2)); // 2: unknown peer, log in again
                out.put(new byte[3]);
                return out;
            }
            case LOGOUT:
                peers.remove(id);
                return null;
            case ADDRESOURCE:
            case DELRESOURCE: {
                if (in.limit() < 48) {
                    return null;
                }
                if (peer != null && command == ADDRESOURCE) {
                    peer.hashes.add(hex(in, 28, 20));
                } else if (peer != null) {
                    peer.hashes.remove(hex(in, 28, 20));
                }
                ByteBuffer out = head(12, command, sequence);
                out.put((byte) (peer != null ? 0 : 1));
                out.put(new byte[3]);
                return out;
            }
            case GETPEERS_V2: {
                if (in.limit() < 48) {
                    return null;
                }
                String hash = hex(in, 28, 20);
                List<Peer> found = new ArrayList<>();
                for (Peer p : peers.values()) {
                    if (p != peer && p.hashes.contains(hash) && found.size() < MAX_PEERS) {
                        found.add(p);
                    }
                }
                ByteBuffer out = head(44 + 20 * found.size(), GETPEERS_V2, sequence);
                out.put(in.array(), in.arrayOffset() + 28, 20);
                out.put((byte) 0); // result: peers follow
                out.put((byte) 0); // not a super node
                out.put((byte) found.size());
                out.put((byte) 0);
                out.putInt(found.size()); // peers of the resource
                out.putInt(found.size()); // seeds of the resource
                out.putInt(0);
                for (Peer p : found) {
                    out.put(p.id, 8, 12);
                    out.put(p.addr.getAddress().getAddress());
                    out.putShort((short) p.addr.getPort());
                    out.put(p.nat);
                    out.put((byte) 0);
                }
                return out;
            }
            default:
                return null;
        }
    }

    private static ByteBuffer head(int len, short command, int sequence) {
        ByteBuffer out = ByteBuffer.allocate(len);
        out.putShort((short) len);
        out.putShort(command);
        out.putInt(sequence);
        return out;
    }

    private static String hex(ByteBuffer in, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02x", in.get(offset + i)));
        }
        return sb.toString();
    }
}
