/*
 * Checks the engine's lifecycle, the restorable length read from an index file, and one HTTP
 * header case. engineThreadAlive scans every live thread's stack for frames under the engine's
 * package prefix. The first test uses it to tell whether Uninit stopped the engine's threads.
 * CreateTask returns 0 while the engine is down and a positive id after Init.
 */
package com.qihoo.pdown.taskmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qihoo.p2pdownload.P2pEngine;
import com.qihoo.utils.ContextUtils;
import com.qihoo.utils.LogUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns true if any live thread other than the caller has a frame from the engine's packages
     * anywhere in its stack.
     */
    private static boolean engineThreadAlive() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (e.getKey() != Thread.currentThread() && e.getKey().isAlive()
                        && f.getClassName().startsWith("com.qihoo.pdown.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The engine starts its threads, Uninit ends every one of them, and Init brings it back */
    @Test
    public void initStartsAndUninitStopsTheEngine() throws Exception {
        P2pEngine.initP2pEngine(ContextUtils.getApplicationContext(), LogUtils.getLogPath());
        Engine engine = P2pEngine.mEngine;
        String save = new File(tmp.getRoot(), "x.bin").getPath();
        // Creating and deleting a task needs no reachable server, and nothing is downloaded here.
        int id = engine.CreateTask("http://127.0.0.1:9/x.bin", save);
        assertTrue(id > 0);
        assertTrue(engine.DeleteTask(id, true));
        // Engine threads are expected to keep running after the task is deleted, before Uninit.
        assertTrue(engineThreadAlive());

        assertTrue(engine.Uninit());
        // Threads end asynchronously, so the check is retried every 50 ms for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (engineThreadAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(engineThreadAlive());
        // CreateTask returns 0 while the engine is uninitialized.
        assertEquals(0, engine.CreateTask("http://127.0.0.1:9/x.bin", save));

        assertTrue(engine.Init(LogUtils.getLogPath(), false, "1", ContextUtils.getApplicationContext()));
        assertTrue(engine.CreateTask("http://127.0.0.1:9/x.bin", save) > 0);
    }

    /** The bytes an index file says are done; a finished last slice counts at its real length */
    @Test
    public void restoreLenCountsDoneSlices() throws Exception {
        // 3 full 16 KiB slices plus 100 bytes make 4 slices.
        long fileLen = 3 * 16384 + 100;
        File index = tmp.newFile("f.temp!");
        // The layout written here is a bitmap byte, an 8-byte file length, then two ints.
        try (RandomAccessFile raf = new RandomAccessFile(index, "rw")) {
            raf.write(0xA0);             // slices 0 and 2 of 4
            raf.writeLong(fileLen);
            raf.writeInt(2);
            raf.writeInt(1);
        }
        // 0xA0 sets the bits for slices 0 and 2, both full: 2 × 16384 = 32768.
        assertEquals(2 * 16384, Engine.GetRestoreLen(index.getPath()));
        // Reopening in rw mode overwrites only the first byte, leaving the length and the ints in
        // place.
        try (RandomAccessFile raf = new RandomAccessFile(index, "rw")) {
            raf.write(0x90);             // slices 0 and 3 (the short last one)
        }
        // 0x90 marks slices 0 and 3. Slice 3 is the last one and counts at fileLen - 3 × 16384 =
        // 100, so the total is 16384 + 100 = 16484.
        assertEquals(16384 + 100, Engine.GetRestoreLen(index.getPath()));
        // A missing index file gives 0 rather than an error.
        assertEquals(0, Engine.GetRestoreLen(new File(tmp.getRoot(), "none.temp!").getPath()));
    }

    @Test
    public void rangeAnswerOfUnknownTotalSizeIsRead() {
        CHttpHeader header = new CHttpHeader();
        // The total size is * (unknown), yet the range end 99 must still be parsed.
        String s = "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 0-99/*\r\nContent-Length: 100\r\n\r\n";
        assertTrue(header.ParseHttpHeader(s.toCharArray(), s.length()));
        assertEquals(99, header.GetRangeTo());
    }
}
