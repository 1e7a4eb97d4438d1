/*
 * Runs real downloads through DownloadManager against a local HTTP server, then checks the
 * statuses reported to a registered listener and the files left on disk. setUp fills the body with
 * seeded random bytes and serves it with Range support, a relative redirect and a 404 path. It
 * then starts the engine and the manager and registers the listener under key 1. tearDown removes
 * the registration and stops the server. The listener keeps the last reported info and the run of
 * distinct statuses, which the tests poll from the test thread with waitFor.
 */
package com.qihoo.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;

import com.android.downloader.core.DownloadServiceListener;
import com.qihoo.download.base.QHDownloadResInfo;
import com.qihoo.invalidtask.InvalidTask;
import com.qihoo.p2pdownload.P2pEngine;
import com.qihoo.pdown.taskmgr.Engine;
import com.qihoo.pdown.uitls.Base;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.LogUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads through the download process's DownloadManager -> DownloadWork -> P2pDownLoadThread ->
 * pdown Engine/TaskMgr from a Range-capable HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 2 MiB + 1234 bytes is 128 full 16 KiB slices plus a short final slice of 1234 bytes.
     */
    private final byte[] body = new byte[2 * 1024 * 1024 + 1234];
    /**
     * Holds the Range header of each /f.bin request, or an empty string when none was sent. Server
     * threads add to it while the test thread reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<String>();
    /**
     * Sets the pause after each 8 KiB chunk. It is written by the test thread and read by server
     * threads, and 100 ms keeps a transfer running long enough to act on mid-download.
     */
    private volatile int delayMs;
    private HttpServer server;
    private ExecutorService serverPool;
    /**
     * Statuses in report order, with consecutive repeats dropped.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
    private volatile QHDownloadResInfo seen;
    private final DownloadServiceListener listener = new DownloadServiceListener() {
        @Override
        public void onDownloadChange(QHDownloadResInfo info) {
            seen = info;
            // A status is added only when it differs from the last recorded one, so repeated
            // progress callbacks at the same status leave a single entry.
            if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != info.mStatus) {
                statuses.add(info.mStatus);
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    @Before
    public void setUp() throws Exception {
        // The fixed seed 7 gives the same body on every run, so failures repeat.
        new Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, and newInfo reads it back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serverPool = Executors.newCachedThreadPool();
        server.setExecutor(serverPool);
        server.createContext("/f.bin", this::serveFile);
        // The relative Location must be resolved against the original host and port;
        // relativeRedirectKeepsTheServerPort depends on this.
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/f.bin");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        // Sends 404 with no body (length -1) for the failure tests.
        server.createContext("/missing", ex -> {
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        // The engine is initialized before the manager is set up and the listener registered.
        P2pEngine.initP2pEngine(ContextUtils.getApplicationContext(), LogUtils.getLogPath());
        DownloadManager.getInstance().init();
        DownloadManager.getInstance().register(1, listener);
    }

    @After
    public void tearDown() {
        DownloadManager.getInstance().unRegister(1, listener);
        server.stop(0);
        serverPool.shutdownNow();
    }

    /**
     * Answers 206 with Content-Range when a Range header is present, and 200 with the whole body
     * otherwise. The body goes out in 8 KiB chunks with the configured delay. For example,
     * "bytes=16384-" sends bytes 16384 through body.length - 1 with a length of body.length -
     * 16384.
     */
    private void serveFile(HttpExchange ex) throws java.io.IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        int from = 0;
        int to = body.length - 1;
        int code = 200;
        if (range != null) {
            // Split with limit -1 keeps the empty end of an open range such as "16384-", so p[1]
            // exists and is empty.
            String[] p = range.substring("bytes=".length()).split("-", -1);
            from = Integer.parseInt(p[0]);
            if (p[1].length() > 0) {
                to = Integer.parseInt(p[1]);
            }
            code = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            for (int pos = from; pos <= to; pos += 8192) {
                int n = Math.min(8192, to - pos + 1);
                out.write(body, pos, n);
                out.flush();
                if (delayMs > 0) {
                    Thread.sleep(delayMs);
                }
            }
        } catch (InterruptedException | java.io.IOException e) {
            // the client stopped reading
        }
        ex.close();
    }

    /**
     * Sizes are set to the body length up front; the 404 test zeroes them to make the size
     * unknown. Each id gets its own .apk path in the temporary folder.
     */
    private QHDownloadResInfo newInfo(String id, String path) {
        QHDownloadResInfo info = new QHDownloadResInfo();
        info.downloadId = id;
        info.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        info.savePath = new File(tmp.getRoot(), id + ".apk").getAbsolutePath();
        info.mResSize = body.length;
        info.mTotalBytes = body.length;
        return info;
    }

    /**
     * Polls every 20 ms on the calling thread until cond holds, and fails with the given label
     * once timeoutMs has passed.
     */
    private static void waitFor(String what, long timeoutMs, java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Returns 0 when nothing has been reported, which the 404 test treats as still pending.
     */
    private int lastStatus() {
        return statuses.isEmpty() ? 0 : statuses.get(statuses.size() - 1);
    }

    @Test
    public void downloadsPausesAndResumesWithRangeFromTempFiles() throws Exception {
        // The slow server lets the test pause once more than a quarter of the body has arrived.
        delayMs = 100;
        DownloadManager dm = DownloadManager.getInstance();
        QHDownloadResInfo info = newInfo("a1", "/f.bin");
        dm.download(info, false);
        waitFor("queued", 5000, () -> seen != null);
        // Keeps the listener's info object, whose byte counter the wait below polls and whose
        // paths and task id are used later.
        QHDownloadResInfo work = seen;
        waitFor("progress", 20000, () -> work.mCurrentBytes > body.length / 4);
        dm.pause(info);
        waitFor("paused", 10000, () -> lastStatus() == 193);
        assertTrue(statuses.contains(192));
        assertTrue(new File(work.savePath + ".temp").exists());
        // The index file (the temp path plus "!") must report some, but not all, bytes as
        // restorable.
        long restorable = Engine.GetRestoreLen(work.savePath + ".temp!");
        assertTrue(restorable > 0 && restorable < body.length);

        // a process restart: the engine task is gone, the temp files stay
        P2pEngine.mEngine.DeleteTask(work.mTaskID, false);
        work.mTaskID = -1;
        // Gives the deletion time to finish before the index file is read.
        Thread.sleep(300);
        File index = new File(work.savePath + ".temp!");
        // The index file is the slice bitmap followed by 16 bytes: an 8-byte length and two ints,
        // as EngineTest writes them. The bitmap therefore takes length - 16 bytes, and LoadMemFile
        // must return 2 while filling it.
        byte[] done = new byte[(int) index.length() - 16];
        assertEquals(2, Base.LoadMemFile(index.getPath(), done, new int[]{done.length}, new long[1]));
        // From here, only the resumed download's requests are recorded, and with no delay it
        // finishes quickly.
        ranges.clear();
        delayMs = 0;
        dm.download(info, false);
        waitFor("finished", 20000, () -> lastStatus() == 200);

        assertArrayEquals(body, Files.readAllBytes(new File(work.savePath).toPath()));
        assertFalse(new File(work.savePath + ".temp").exists());
        assertFalse(new File(work.savePath + ".temp!").exists());
        assertFalse(ranges.isEmpty());
        for (String r : ranges) {
            // only Range requests, each starting in a slice the index file did not hold
            assertTrue("resumed request without Range: " + ranges, r.startsWith("bytes="));
            // The slice is the start offset / 16384, and its bit (0x80 >> slice % 8) in byte slice
            // / 8 must be clear. For example, "bytes=540672-" is slice 33, so it checks byte 4
            // with mask 0x40.
            int slice = Integer.parseInt(r.substring(6, r.indexOf('-'))) / 16384;
            assertEquals("refetched slice " + slice, 0, done[slice / 8] & (0x80 >> (slice % 8)));
        }
    }

    @Test
    public void cancelEndsWith490AndRemovesTheFiles() throws Exception {
        delayMs = 100;
        DownloadManager dm = DownloadManager.getInstance();
        QHDownloadResInfo info = newInfo("c1", "/f.bin");
        dm.download(info, false);
        waitFor("queued", 5000, () -> seen != null);
        QHDownloadResInfo work = seen;
        waitFor("progress", 20000, () -> work.mCurrentBytes > 0);
        // Temp files must exist once bytes arrive, so the later check shows that cancel removed
        // them.
        assertTrue(P2pEngine.hasTempFiles(work.savePath));
        dm.cancel(info);
        waitFor("cancelled", 10000, () -> lastStatus() == 490);
        assertFalse(P2pEngine.hasTempFiles(work.savePath));
        assertFalse(new File(work.savePath + ".temp!").exists());
    }

    @Test
    public void notFoundOfUnknownSizeIsRememberedAsInvalidTaskAndLeavesNoFile() throws Exception {
        DownloadManager dm = DownloadManager.getInstance();
        QHDownloadResInfo info = newInfo("n404", "/missing");
        // Zero sizes make the total size unknown.
        info.mResSize = info.mTotalBytes = 0;
        dm.download(info, false);
        // Waits for the first status other than 0, 190 and 192, all of which this wait treats as
        // not final, then requires it to be -404.
        waitFor("failed", 20000, () -> lastStatus() != 0 && lastStatus() != 190 && lastStatus() != 192);
        assertEquals(-404, lastStatus());
        assertTrue(InvalidTask.getInvalidTask().contains("n404"));
        assertFalse(new File(info.savePath).exists());
        assertFalse(P2pEngine.hasTempFiles(info.savePath));
    }

    @Test
    public void notFoundBatchKeepsEveryInvalidId() throws Exception {
        // Two ids are already stored. The batch must add its three without dropping them, so the
        // wait is for at least five entries.
        InvalidTask.saveInvalidTask(new java.util.ArrayList<String>(java.util.Arrays.asList("a", "b")));
        List<QHDownloadResInfo> batch = java.util.Arrays.asList(newInfo("x1", "/missing"), newInfo("x2", "/missing"), newInfo("x3", "/missing"));
        DownloadManager.getInstance().batchDownload(batch, 0, true);
        waitFor("failed", 20000, () -> InvalidTask.getInvalidTask().size() >= 5);
        assertTrue(InvalidTask.getInvalidTask().containsAll(java.util.Arrays.asList("a", "b", "x1", "x2", "x3")));
    }

    @Test
    public void relativeRedirectKeepsTheServerPort() throws Exception {
        DownloadManager dm = DownloadManager.getInstance();
        dm.download(newInfo("r1", "/moved"), false);
        // A negative status ends the wait early, so a failure shows as a wrong status rather than
        // a timeout.
        waitFor("finished", 20000, () -> lastStatus() == 200 || lastStatus() < 0);
        assertEquals(200, lastStatus());
        assertArrayEquals(body, Files.readAllBytes(new File(seen.savePath).toPath()));
    }
}
