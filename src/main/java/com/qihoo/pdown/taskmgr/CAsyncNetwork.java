/*
 * Runs one daemon thread that owns an NIO Selector and serves as the engine's event loop. Most
 * operations from other threads are queued as Runnables through post, which wakes the selector.
 * Each loop pass runs the queued tasks first, then dispatches ready keys to the socket attached to
 * each key, then fires the timer once at least 100 ms have passed. m_sockets holds the sockets
 * that get timer ticks and m_pending holds the sockets waiting to connect; both are shared across
 * threads and guarded by synchronizing on themselves.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The engine's network thread: one NIO selector for the TCP (HTTP) and UDP (tracker) channels.
 * Every socket callback runs on this thread; the Async* calls post work to it. uTP sockets are
 * virtual (they send through the tracker's channel) and only get timers and posted callbacks here.
 * Every ~100 ms each socket's Ontimer and the uTP listener's Ontimer run.
 */
public class CAsyncNetwork implements Runnable {
    private static final int MAX_HALF_SOCKETS = 8;
    /**
     * Serves both as the select timeout and as the minimum gap between timer passes. Ticks can
     * come later than 100 ms apart, but never closer.
     */
    private static final long TIMER_MS = 100;

    private Selector m_selector;
    private Thread m_thread;
    /**
     * volatile because SyncUninit clears it from another thread while the loop reads it on every
     * pass.
     */
    private volatile boolean m_bRun;
    /**
     * Any thread may add to this queue, but only the network thread drains it.
     */
    private final ConcurrentLinkedQueue<Runnable> m_tasks = new ConcurrentLinkedQueue<Runnable>();
    private final Set<CAsyncSocketEx> m_sockets = new LinkedHashSet<CAsyncSocketEx>();
    private final List<CAsyncSocketEx> m_pending = new ArrayList<CAsyncSocketEx>();
    private long m_lastTimer;

    public boolean Init() {
        // A repeated Init while the loop is running does nothing and reports success.
        if (m_bRun) {
            return true;
        }
        try {
            m_selector = Selector.open();
        } catch (IOException e) {
            return false;
        }
        m_bRun = true;
        m_thread = new Thread(this, "pdown-network");
        m_thread.setDaemon(true);
        m_thread.start();
        return true;
    }

    /** stops the thread and closes every channel; waits for the thread to end */
    public void SyncUninit() throws InterruptedException {
        if (!m_bRun) {
            return;
        }
        // Clears the flag and wakes the selector so the loop notices without waiting out the
        // select timeout. Channel cleanup then happens on the loop thread.
        m_bRun = false;
        m_selector.wakeup();
        // join is skipped on the loop thread itself, which would otherwise wait on itself. From
        // any other thread the join gives up after 5 seconds.
        if (Thread.currentThread() != m_thread) {
            m_thread.join(5000);
        }
    }

    private boolean onNetThread() {
        return Thread.currentThread() == m_thread;
    }

    private void post(Runnable r) {
        m_tasks.add(r);
        // A task posted before Init stays queued and runs on the first loop pass.
        if (m_selector != null) {
            m_selector.wakeup();
        }
    }

    public boolean AsyncCreateTCPSocket(CAsyncSocketEx sock) {
        // Despite its name, this opens the channel at once on the calling thread.
        return CreateTCPSocket(sock);
    }

    /** opens a fresh non-blocking TCP channel for the socket */
    public boolean CreateTCPSocket(CAsyncSocketEx sock) {
        try {
            SocketChannel ch = SocketChannel.open();
            ch.configureBlocking(false);
            // The channel is not registered with the selector here; Connect does that.
            sock.m_socketChannel = ch;
            synchronized (m_sockets) {
                m_sockets.add(sock);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void AsyncConnect(final CAsyncSocketEx sock) {
        post(new Runnable() {
            public void run() {
                sock.OnAsyncConnect(sock.m_inetSocketAddress);
            }
        });
    }

    /** starts a non-blocking connect to m_inetSocketAddress; OnConnect follows; <0 on failure */
    public int Connect(final CAsyncSocketEx sock) {
        // When called off the network thread, this re-posts itself and returns 0 at once. A
        // failure found later is reported through OnConnect(-1) instead of the return value.
        if (!onNetThread()) {
            post(new Runnable() {
                public void run() {
                    if (Connect(sock) < 0) {
                        sock.OnConnect(-1);
                    }
                }
            });
            return 0;
        }
        try {
            SocketChannel ch = (SocketChannel) sock.m_socketChannel;
            if (ch == null || !ch.isOpen() || sock.m_inetSocketAddress == null) {
                return -1;
            }
            // A connect that completes at once is registered for reading and writing and reported
            // straight away. Otherwise OP_CONNECT lets handleKey finish the connect later.
            if (ch.connect(sock.m_inetSocketAddress)) {
                ch.register(m_selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, sock);
                sock.OnConnect(0);
            } else {
                ch.register(m_selector, SelectionKey.OP_CONNECT, sock);
            }
            return 0;
        } catch (Exception e) {
            if (Base.openlog) QHLogger.warning("CAsyncNetwork Connect " + e);
            return -1;
        }
    }

    public void AddToPendingList(CAsyncSocketEx sock) {
        synchronized (m_pending) {
            if (!m_pending.contains(sock)) {
                m_pending.add(sock);
            }
        }
    }

    public void RemoveFromPendingList(CAsyncSocketEx sock) {
        synchronized (m_pending) {
            m_pending.remove(sock);
        }
    }

    /** true when too many connects are under way at once */
    public boolean IsTooManyHalfSocket() {
        int half = 0;
        // Only CHttpSocket entries count toward the limit. For example, 8 half-open HTTP sockets
        // make the result true.
        synchronized (m_pending) {
            for (CAsyncSocketEx s : m_pending) {
                if (s instanceof CHttpSocket && ((CHttpSocket) s).IsHalfOpen()) {
                    half++;
                }
            }
        }
        return half >= MAX_HALF_SOCKETS;
    }

    public void StartPendingConnection() {
        List<CAsyncSocketEx> copy;
        synchronized (m_pending) {
            // Works on a copy because RetryConnect may change m_pending while the list is being
            // walked.
            copy = new ArrayList<CAsyncSocketEx>(m_pending);
        }
        for (CAsyncSocketEx s : copy) {
            // The limit is rechecked before each retry, because each retry can make one more
            // socket half-open.
            if (IsTooManyHalfSocket()) {
                break;
            }
            if (s instanceof CHttpSocket && ((CHttpSocket) s).IsPending()) {
                ((CHttpSocket) s).RetryConnect();
            }
        }
    }

    /** closes the socket on the network thread and waits for it */
    public boolean SyncCloseSocket(final CAsyncSocketEx sock) {
        // On the loop thread a wait would never end, and after shutdown nothing drains the queue,
        // so both cases close the socket directly.
        if (onNetThread() || !m_bRun) {
            CloseSocke(sock);
            return true;
        }
        final CountDownLatch done = new CountDownLatch(1);
        post(new Runnable() {
            public void run() {
                CloseSocke(sock);
                done.countDown();
            }
        });
        try {
            // Returns false when the close has not run within 5 seconds or the wait is
            // interrupted; the queued close can still run later.
            return done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** closes the socket's channel; the socket object may get a new channel later */
    public void CloseSocke(CAsyncSocketEx sock) {
        closeChannel(sock.m_socketChannel);
        RemoveFromPendingList(sock);
        synchronized (m_sockets) {
            // Removing the socket from m_sockets also stops its timer ticks.
            m_sockets.remove(sock);
        }
    }

    private void closeChannel(SelectableChannel ch) {
        if (ch == null) {
            return;
        }
        SelectionKey key = m_selector == null ? null : ch.keyFor(m_selector);
        if (key != null) {
            key.cancel();
        }
        try {
            ch.close();
        } catch (IOException e) {
        }
    }

    public boolean AsyncSendMsg(final CAsyncSocketEx sock, final byte[] data) {
        // Returns false whenever the loop is not running, and the data is not posted.
        if (!m_bRun) {
            return false;
        }
        post(new Runnable() {
            public void run() {
                sock.OnAsyncSend(data);
                // Write interest is added after the socket has queued the data, so a later select
                // reports the channel writable and handleKey calls OnSend.
                addInterest(sock, SelectionKey.OP_WRITE);
            }
        });
        return true;
    }

    /** hands the lookup result to the socket on the network thread; a failed lookup is an empty list */
    public void AsyncDns(final CAsyncSocketEx sock, final InetAddress[] addrs) {
        if (sock == null) {
            return;
        }
        post(new Runnable() {
            public void run() {
                // A null result becomes an empty array, so OnDns never receives null.
                sock.OnDns(addrs == null ? new InetAddress[0] : addrs);
            }
        });
    }

    public void AsyncCreateUDPTrackerSocket(final CAsyncSocketEx sock) {
        post(new Runnable() {
            public void run() {
                try {
                    // Closes any earlier channel of the socket first, so recreating the tracker
                    // socket replaces that channel.
                    closeChannel(sock.m_socketChannel);
                    DatagramChannel ch = DatagramChannel.open();
                    ch.configureBlocking(false);
                    try {
                        ch.bind(sock.m_localSocketAddress);
                    } catch (IOException e) {
                        // If the configured port cannot be bound, the same address with port 0
                        // lets the system pick a free port.
                        ch.bind(new java.net.InetSocketAddress(sock.m_localSocketAddress.getAddress(), 0));
                    }
                    sock.m_socketChannel = ch;
                    ch.register(m_selector, SelectionKey.OP_READ, sock);
                    synchronized (m_sockets) {
                        m_sockets.add(sock);
                    }
                } catch (Exception e) {
                    // A failure is only logged, and the socket is left without a registered
                    // channel.
                    if (Base.openlog) QHLogger.warning("CAsyncNetwork UDP socket " + e);
                }
            }
        });
    }

    public void AsyncUDPSendMsg(final CAsyncSocketEx sock, final CTrackerAgent._packet pkt, final int rank) {
        post(new Runnable() {
            public void run() {
                sock.OnAsyncUdpSend(pkt, 0, rank);
            }
        });
    }

    /** uTP sockets have no channel of their own: they only get timers */
    public void AsyncCreateUDPSocket(CAsyncSocketEx sock) {
        synchronized (m_sockets) {
            m_sockets.add(sock);
        }
    }

    public void AsyncCloseUTPSocket(final CAsyncSocketEx sock) {
        // The socket leaves the timer set at once, but OnClose runs later on the network thread.
        synchronized (m_sockets) {
            m_sockets.remove(sock);
        }
        post(new Runnable() {
            public void run() {
                sock.OnClose(0);
            }
        });
    }

    public void AsyncUDPSendMsgTo(final CAsyncSocketEx sock, final byte[] data, final int ctx) {
        post(new Runnable() {
            public void run() {
                sock.OnAsyncUdpSendTo(data, 0, ctx);
            }
        });
    }

    private void addInterest(CAsyncSocketEx sock, int ops) {
        SelectableChannel ch = sock.m_socketChannel;
        SelectionKey key = ch == null ? null : ch.keyFor(m_selector);
        // Does nothing when the socket has no channel or its key has been cancelled.
        if (key != null && key.isValid()) {
            key.interestOps(key.interestOps() | ops);
        }
    }

    @Override
    public void run() {
        while (m_bRun) {
            try {
                m_selector.select(TIMER_MS);
                Runnable r;
                // Tasks run before key handling, so a posted close or send takes effect before the
                // events from the same select.
                while (m_bRun && (r = m_tasks.poll()) != null) {
                    r.run();
                }
                Iterator<SelectionKey> it = m_selector.selectedKeys().iterator();
                while (m_bRun && it.hasNext()) {
                    SelectionKey key = it.next();
                    // NIO never clears the selected set itself, so a key left in it would be
                    // handled again on the next pass.
                    it.remove();
                    handleKey(key);
                }
                long now = Base.GetTickCount();
                if (now - m_lastTimer >= TIMER_MS) {
                    m_lastTimer = now;
                    onTimer(now);
                }
            } catch (Throwable e) {
                if (Base.openlog) QHLogger.severe("CAsyncNetwork loop " + e);
            }
        }
        // Runs once the loop has ended. Remaining channels and the selector are closed, and queued
        // tasks are dropped without running, so a SyncCloseSocket waiting on one of them times
        // out.
        synchronized (m_sockets) {
            for (CAsyncSocketEx s : m_sockets) {
                closeChannel(s.m_socketChannel);
            }
            m_sockets.clear();
        }
        try {
            m_selector.close();
        } catch (IOException e) {
        }
        m_tasks.clear();
    }

    private void handleKey(SelectionKey key) throws IOException {
        CAsyncSocketEx sock = (CAsyncSocketEx) key.attachment();
        if (!key.isValid()) {
            return;
        }
        if (key.isConnectable()) {
            SocketChannel ch = (SocketChannel) key.channel();
            boolean ok;
            try {
                // finishConnect throwing, for example on a refused connection, is reported as
                // OnConnect(-1).
                ok = ch.finishConnect();
            } catch (IOException e) {
                ok = false;
            }
            if (ok) {
                key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                sock.OnConnect(0);
            } else {
                key.cancel();
                sock.OnConnect(-1);
            }
        } else {
            if (key.isReadable()) {
                sock.OnReceive(0);
            }
            // isValid is checked again because OnReceive may have closed the socket and cancelled
            // the key.
            if (key.isValid() && key.isWritable()) {
                // Write interest is cleared only when OnSend returns a non-negative value. A
                // negative result leaves it set, so the channel is offered for writing again on
                // the next pass.
                if (sock.OnSend(0) >= 0 && key.isValid()) {
                    key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
                }
            }
        }
        // a socket that has disconnected itself gives its channel up
        if (sock.m_bStop && sock.m_socketChannel == key.channel()) {
            // The channel comparison closes the socket only when this key still belongs to its
            // current channel, not to one that has since been replaced.
            CloseSocke(sock);
        }
    }

    private void onTimer(long now) {
        List<CAsyncSocketEx> copy;
        synchronized (m_sockets) {
            // Copied under the lock so an Ontimer that opens or closes sockets does not disturb
            // the iteration.
            copy = new ArrayList<CAsyncSocketEx>(m_sockets);
        }
        for (CAsyncSocketEx s : copy) {
            try {
                s.Ontimer(now);
            } catch (Throwable e) {
                if (Base.openlog) QHLogger.severe("CAsyncNetwork timer " + e);
            }
        }
        // The shared uTP listener gets its tick once per timer pass, after every socket.
        CUTPSocket utp = Engine.getUTPSocketInstance();
        if (utp != null) {
            utp.Ontimer(now);
        }
    }
}
