package com.qihoo.pdown.taskmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.pdown.standin.SeedPeer;
import com.qihoo.pdown.standin.TrackerServer;
import com.qihoo.pdown.uitls.Base;
import com.qihoo.utils.LogUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/** A pdown:// link with the file's hash, pieces from a seeding peer found through the tracker, the rest over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class EngineP2pTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts the bytes the origin has written across all server threads. It must be above zero to
     * show that HTTP carried part of the file.
     */
    private final AtomicLong httpBytes = new AtomicLong();

    @Test
    public void pdownLinkTakesPiecesFromSeedAndTheRestOverHttp() throws Exception {
        // Exactly 2 MiB, filled from seed 4 so the content repeats across runs.
        byte[] content = new byte[2 * 1024 * 1024];
        new Random(4).nextBytes(content);
        // The piece size comes from the engine's own rule for this length, so the hash is built
        // over the same pieces the engine checks.
        int pieceSize = Base.CalcPieceSize(content.length);
        // the resource hash: SHA-1 over the pieces' SHA-1s (what CTorrent.CheckTorrent compares)
        MessageDigest pieces = MessageDigest.getInstance("SHA-1");
        // Math.min cuts the last piece at content.length, so a length that is not a multiple of
        // pieceSize still hashes its short tail.
        for (int off = 0; off < content.length; off += pieceSize) {
            pieces.update(MessageDigest.getInstance("SHA-1")
                    .digest(Arrays.copyOfRange(content, off, Math.min(content.length, off + pieceSize))));
        }
        byte[] hash = pieces.digest();
        // the peer holds the first half of the file
        File seedFile = tmp.newFile("seed.bin");
        // Only the first 1 MiB goes to the peer, so the second half can only come over HTTP.
        Files.write(seedFile.toPath(), Arrays.copyOf(content, content.length / 2));
        File save = new File(tmp.getRoot(), "f.bin");

        ExecutorService pool = Executors.newCachedThreadPool();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/f.bin", ex -> serve(ex, content));
        http.setExecutor(pool);
        http.start();
        TrackerServer tracker = new TrackerServer(0);
        // Saves the static tracker and local-address settings before pointing them at loopback;
        // finally restores them even when an assertion fails.
        String host = Base.TRACKER_SERVER_HOST;
        int port = Base.TRACKER_SERVER_PORT;
        String localIp = Base.LocalIP;
        boolean login = Base.LogInTracker;
        Base.TRACKER_SERVER_HOST = "127.0.0.1";
        Base.TRACKER_SERVER_PORT = tracker.getPort();
        Base.LocalIP = "127.0.0.1";
        Base.LogInTracker = true;
        Engine engine = Engine.getEngineInstance();
        engine.Init(LogUtils.getLogPath(), false, "1", RuntimeEnvironment.getApplication());
        SeedPeer seed = null;
        try {
            // an engine that an earlier test started logged in with the settings of then: log in with these
            Engine.getTrackerInstance().Login();
            seed = new SeedPeer(seedFile, content.length, pieceSize, hash,
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), tracker.getPort()));
            // The link wraps the origin URL and appends the hash as P2 and the size as B2,
            // separated by |.
            String url = "pdown://http://127.0.0.1:" + http.getAddress().getPort() + "/f.bin|P2="
                    + Base.Hash2Char(hash) + "|B2=" + content.length;
            int id = engine.CreateTask(url, save.getPath());
            assertTrue(engine.StartTask(id));
            TaskInfo info = new TaskInfo();
            // Polls every 200 ms, for at most 300 rounds (about 60 s), until the finish status
            // leaves the working state.
            for (int i = 0; i < 300; i++) {
                assertTrue(engine.QueryTask(id, info));
                if (info.nFinishStatus != Task.P2SP_TASK_INFO_FINISH_STATUS_WORK) {
                    break;
                }
                Thread.sleep(200);
            }
            assertEquals(info.toString(), Task.P2SP_TASK_INFO_FINISH_STATUS_SUCESS, info.nFinishStatus);
            assertArrayEquals(content, Files.readAllBytes(save.toPath()));
            // I64SpeedUpDataLen and the origin's byte count must both be positive.
            assertTrue(info.toString(), info.I64SpeedUpDataLen > 0 && httpBytes.get() > 0);
            engine.DeleteTask(id, false);

            // the agent's timer sends the heartbeat every 128 s; send it now
            Engine.getTrackerInstance().Heart();
            // Waits up to 50 × 100 ms = 5 s for the tracker to record the heartbeat.
            for (int i = 0; i < 50 && tracker.count(TrackerServer.HEART_V2) == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(Engine.getTrackerInstance().IsLogin());
            assertTrue(tracker.count(TrackerServer.GETPEERS_V2) > 0);
            assertTrue(tracker.count(TrackerServer.HEART_V2) > 0);
        } finally {
            // Runs even when an assertion fails, so later tests see the original static settings
            // and no leftover engine or servers.
            engine.Uninit();
            Base.TRACKER_SERVER_HOST = host;
            Base.TRACKER_SERVER_PORT = port;
            Base.LocalIP = localIp;
            Base.LogInTracker = login;
            if (seed != null) {
                seed.close();
            }
            tracker.close();
            http.stop(0);
            pool.shutdownNow();
        }
    }

    /** a Range-capable origin that sends 16 KiB every 20 ms */
    private void serve(HttpExchange ex, byte[] content) throws IOException {
        // Any Range header gets 206 with the end clamped to the last byte. Without one, the whole
        // body goes out with 200. In 16 KiB chunks with 20 ms pauses, the full 2 MiB takes 128 ×
        // 20 ms ≈ 2.6 s over HTTP alone.
        long from = 0;
        long to = content.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] p = range.substring(6).split("-", -1);
            from = Long.parseLong(p[0].trim());
            if (p[1].trim().length() > 0) {
                to = Math.min(to, Long.parseLong(p[1].trim()));
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            for (long off = from; off <= to; off += 16384) {
                int n = (int) Math.min(16384, to + 1 - off);
                out.write(content, (int) off, n);
                out.flush();
                httpBytes.addAndGet(n);
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the engine closed the connection or the server stopped
        }
    }
}
