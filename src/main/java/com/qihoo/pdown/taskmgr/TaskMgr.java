/*
 * Every state change happens under this object's monitor, either in a synchronized API method or
 * inside run's synchronized block, so the queue is the only thing other threads touch directly.
 * The message thread wakes on each message or after TICK_MS and runs onTick at most once per tick.
 * onTick retries HTTP, services peers and saves the resume bitmap. A task's lifecycle is
 * CreateTask, then StartTask (which starts DNS, HTTP and P2P), then data messages until
 * checkComplete. After that a disk check and a rename report back as disk-op messages. StopTask,
 * DeleteTask and fail all go through stopAll, which closes every connection and drops the P2pMgr.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.CID;
import com.qihoo.pdown.uitls.QHLogger;
import com.qihoo.pdown.uitls.QHSynQueue;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The engine core. Owns the tasks and runs one message thread: the network, DNS and disk threads
 * only queue their Notify* calls (data buffers copied), and the thread handles them in order and
 * drives each task: DNS, HTTP connections over the ranges PieceMgr hands out, peers through P2pMgr,
 * data to DiskMgr, the index file for resuming, and the final rename. The API calls of Engine run
 * on the caller's thread under the same lock.
 */
public class TaskMgr implements Runnable {
    /**
     * Engine reason codes kept in task.errCode or task.lastReason. ERR_DNS is set when a lookup
     * yields no usable IPv4 address. ERR_FILE_CHANGED is set when a later Content-Length differs
     * from the known length.
     */
    static final int ERR_DNS = 20101;
    static final int ERR_DISK_OPEN = 30001;
    static final int ERR_DISK_WRITE = 30002;
    static final int ERR_DISK_RENAME = 30003;
    static final int ERR_FILE_CHANGED = 30004;

    /**
     * Must equal PieceInfo's slice size. It is the granularity of the saved bitmap and of the
     * one-slice widening in markPieces.
     */
    private static final int SLICE = 16384;
    /**
     * Serves both as the Fetch wait and as the minimum gap between two onTick calls.
     */
    private static final long TICK_MS = 500;
    /**
     * Only the connect timeout is fixed here. The other two timeouts come from Base.taskTimeout,
     * which is in seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;

    /** one queued notification */
    private static class Msg {
        /**
         * The meaning of a, b and c depends on type. HTTP data puts the length in a. A header puts
         * the status code in a. P2P data puts index, begin and length in a, b and c. Disk ops put
         * the result in a.
         */
        int type;
        int taskId;
        int cid;
        int a;
        int b;
        int c;
        long offset;
        byte[] data;
        String str;
        String[] strs;
        Object obj;
    }

    /**
     * Bounded to 8192 entries. If InserTail is interrupted, post restores the interrupt flag and
     * the message is not retried.
     */
    private final QHSynQueue m_queue = new QHSynQueue(8192);
    private final Map<Integer, Task> m_tasks = new HashMap<Integer, Task>();
    private Thread m_thread;
    /**
     * Volatile so run sees Uninit's false without taking the lock. run checks it again inside the
     * lock before dispatching.
     */
    private volatile boolean m_bRun;
    /**
     * Pre-incremented, so ids start at 1 and CreateTask's 0 can mean failure.
     */
    private int m_nextTaskId = 0;
    private long m_lastTick;

    public boolean Init() {
        // A second call is a no-op that still reports success.
        if (m_bRun) {
            return true;
        }
        m_bRun = true;
        m_thread = new Thread(this, "pdown-taskmgr");
        m_thread.setDaemon(true);
        m_thread.start();
        return true;
    }

    /** stops every task (keeping its files for a resume) and ends the thread */
    public void Uninit() throws InterruptedException {
        // The lock is held so no message is dispatched while tasks are stopped and cleared. Each
        // task's bitmap is saved so a later CreateTask can restore it.
        synchronized (this) {
            for (Task task : m_tasks.values()) {
                stopAll(task);
                saveBitmap(task);
            }
            m_tasks.clear();
            Base.sumTaskNum = 0;
        }
        m_bRun = false;
        // The empty Msg wakes a waiting Fetch. run then sees m_bRun false under the lock and exits
        // before dispatching it.
        post(new Msg());
        // Joining from the message thread itself would only wait out the 5 s, so it is skipped
        // there.
        if (m_thread != null && Thread.currentThread() != m_thread) {
            m_thread.join(5000);
        }
    }

    @Override
    public void run() {
        while (m_bRun) {
            try {
                // Returns null when no message arrives within TICK_MS. The tick check below still
                // runs after every message, so a busy queue does not starve onTick.
                Msg msg = (Msg) m_queue.Fetch(TICK_MS);
                synchronized (this) {
                    if (!m_bRun) {
                        break;
                    }
                    if (msg != null) {
                        dispatch(msg);
                    }
                    long now = Base.GetTickCount();
                    if (now - m_lastTick >= TICK_MS) {
                        m_lastTick = now;
                        onTick();
                    }
                }
            } catch (Throwable e) {
                if (Base.openlog) QHLogger.severe("TaskMgr run exception " + e);
            }
        }
    }

    private void post(Msg msg) {
        try {
            m_queue.InserTail(msg);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void post(int type, int taskId, int cid, int a, int b, int c) {
        post(type, taskId, cid, a, b, c, null);
    }

    /**
     * data is queued as given, so callers pass an already copied buffer.
     */
    private void post(int type, int taskId, int cid, int a, int b, int c, byte[] data) {
        Msg msg = new Msg();
        msg.type = type;
        msg.taskId = taskId;
        msg.cid = cid;
        msg.a = a;
        msg.b = b;
        msg.c = c;
        msg.data = data;
        post(msg);
    }

    /**
     * Gives null for a null buffer or len <= 0. If len exceeds the buffer, the tail stays zero.
     * For example, len 10 on a 4-byte buffer copies 4 bytes and leaves 6 zeros.
     */
    private static byte[] copy(byte[] data, int len) {
        if (data == null || len <= 0) {
            return null;
        }
        byte[] out = new byte[len];
        System.arraycopy(data, 0, out, 0, Math.min(len, data.length));
        return out;
    }

    // ---------------------------------------------------------------- API (Engine)

    public synchronized int CreateTask(String url, String savePath) {
        // Returns 0 on every failure path. Successful ids start at 1.
        if (url == null || url.length() == 0 || savePath == null || savePath.length() == 0) {
            return 0;
        }
        Task task = new Task(++m_nextTaskId, savePath);
        task.pdown.ParsePdown(url);
        task.httpUrl = task.pdown.GetHttpUrl();
        String hash = task.pdown.GetFileHash();
        // A hash shorter than 40 characters is dropped, so the task runs HTTP only.
        task.hash = hash != null && hash.length() >= 40 ? hash : null;
        // A task needs at least one source: an HTTP URL or a hash.
        if ((task.httpUrl == null || task.httpUrl.length() == 0) && task.hash == null) {
            return 0;
        }
        if (task.httpUrl != null && task.httpUrl.length() > 0) {
            try {
                URL u = new URL(task.httpUrl);
                task.host = u.getHost();
                // Any URL without an explicit port gets 80.
                task.port = u.getPort() == -1 ? 80 : u.getPort();
            } catch (Exception e) {
                return 0;
            }
        }
        task.maxConnect = Math.max(1, task.pdown.GetHttpMaxConn());
        // restore may fill task.fileLen from the index file. Only when it stays 0 does the length
        // from the link apply.
        task.pieceMgr = restore(task);
        if (task.fileLen == 0 && task.pdown.GetFileLength() > 0) {
            task.fileLen = task.pdown.GetFileLength();
            task.pieceMgr.Init(task.fileLen);
        }
        task.pieceMgr.setMaxConnects(task.maxConnect);
        DiskMgr disk = Engine.getDiskMgrInstance();
        // StartFile gets the length known so far, which may be 0. If the disk side refuses, the
        // task is never registered.
        if (disk == null || !disk.StartFile(task.id, savePath, task.fileLen, null, 0, false, false)) {
            return 0;
        }
        m_tasks.put(task.id, task);
        if (Base.openlog) QHLogger.info("TaskID:[" + task.id + "] CreateTask " + url + " -> " + savePath + " restored " + task.pieceMgr.GetRestoreLength());
        return task.id;
    }

    /**
     * a PieceMgr with the progress of an earlier run read from savePath.temp! (if savePath.temp is
     * there too); saveBitmap writes it as a slice bitmap (type 2)
     */
    private PieceMgr restore(Task task) {
        PieceMgr pm = new PieceMgr(task.id);
        String index = task.savePath + DiskFile.INDEX_EXT;
        File indexFile = new File(index);
        // Both the index and the temp file must exist, and the index must be longer than 16 bytes.
        // Otherwise the task starts from nothing.
        if (!indexFile.isFile() || !new File(task.savePath + DiskFile.TEMP_EXT).isFile() || indexFile.length() <= 16) {
            return pm;
        }
        // Sizes the bitfield buffer to the index length minus 16. LoadMemFile fills len and
        // fileLen through the one-element arrays.
        int[] len = {(int) indexFile.length() - 16};
        byte[] bitfield = new byte[len[0]];
        long[] fileLen = new long[1];
        if (Base.LoadMemFile(index, bitfield, len, fileLen) != 2) {
            return pm;
        }
        pm.Init(fileLen[0]);
        PieceInfo info = new PieceInfo();
        info.Reset(fileLen[0]);
        // The slice count comes from the restored length, e.g. 100000 bytes gives (100000 + 16383)
        // / 16384 = 7 slices. If the bitfield is rejected, a fresh PieceMgr is returned and
        // task.fileLen stays untouched.
        if (!pm.RestoreBitfield(bitfield, len[0], info.GetSliceNum())) {
            return new PieceMgr(task.id);
        }
        task.fileLen = fileLen[0];
        return pm;
    }

    public synchronized boolean StartTask(int taskId) {
        Task task = m_tasks.get(taskId);
        if (task == null) {
            return false;
        }
        // A finished task reports success without restarting anything.
        if (task.finishStatus == Task.P2SP_TASK_INFO_FINISH_STATUS_SUCESS) {
            return true;
        }
        task.finishStatus = Task.P2SP_TASK_INFO_FINISH_STATUS_WORK;
        task.errCode = 0;
        task.retries = 0;
        task.status = Task.TASK_RUNNING;
        // startP2p does nothing until the length is known. onHttpHeader calls it again once the
        // first header gives the length.
        startP2p(task);
        if (task.host != null && task.ips.isEmpty() && !task.resolving) {
            // A dotted IPv4 host skips DNS. The resolving flag prevents a second lookup while one
            // is pending.
            if (task.host.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                task.ips.add(task.host);
            } else {
                task.resolving = true;
                new CDnsMgr().ResolvHost(1, task.id, task.host, null);
            }
        }
        // An index that already covers the whole file goes straight to check and rename. startHttp
        // returns early while ips is still empty, and onDns calls it when addresses arrive.
        if (!checkComplete(task)) {
            startHttp(task);
        }
        updateSum();
        return true;
    }

    public synchronized boolean StopTask(int taskId) {
        Task task = m_tasks.get(taskId);
        if (task == null) {
            return false;
        }
        // finishStatus is left as it is. A later StartTask resets it and resumes from the saved
        // bitmap.
        task.status = Task.TASK_PAUSE;
        stopAll(task);
        saveBitmap(task);
        updateSum();
        return true;
    }

    public synchronized boolean DeleteTask(int taskId, boolean delFiles) {
        // The task is removed first, so dispatch drops any messages still queued for it.
        Task task = m_tasks.remove(taskId);
        if (task == null) {
            return false;
        }
        stopAll(task);
        // Progress is saved only when the files are kept and the task is unfinished, so the index
        // can resume it later.
        if (!delFiles && task.finishStatus != Task.P2SP_TASK_INFO_FINISH_STATUS_SUCESS) {
            saveBitmap(task);
        }
        task.pieceMgr.UnInit();
        DiskMgr disk = Engine.getDiskMgrInstance();
        if (disk != null) {
            disk.StopFile(taskId, delFiles);
        }
        updateSum();
        return true;
    }

    public synchronized boolean QueryTask(int taskId, TaskInfo info) {
        Task task = m_tasks.get(taskId);
        if (task == null || info == null) {
            return false;
        }
        info.nTaskid = task.id;
        info.nStatus = task.status;
        info.nFinishStatus = task.finishStatus;
        // The file name is reported only after a successful rename, and the length only after a
        // server header. A length restored from the index does not count for it.
        info.strFileName = task.finishStatus == Task.P2SP_TASK_INFO_FINISH_STATUS_SUCESS ? task.savePath : "";
        info.strContentType = task.contentType;
        info.I64FileLen = task.serverLen;
        info.I64TotalDownloadLen = task.downloaded();
        info.I64SpeedUpDataLen = task.pieceMgr.GetP2PDownLength();
        return true;
    }

    /** out[0]: the task's log line ("...|FStatus|<finish status>|..."); returns the error code of a failed task, else 0 */
    public synchronized int GetLogInfo(int taskId, String[] out) {
        Task task = m_tasks.get(taskId);
        if (task == null) {
            out[0] = "";
            return 0;
        }
        out[0] = "TaskID|" + task.id + "|FStatus|" + task.finishStatus + "|Status|" + task.status + "|HttpCode|" + task.httpCode
                + "|Err|" + task.errCode + "|FileLen|" + task.fileLen + "|Down|" + task.downloaded()
                + "|Restore|" + task.pieceMgr.GetRestoreLength() + "|P2P|" + task.pieceMgr.GetP2PDownLength()
                + "|Dup|" + task.pieceMgr.GetDupLength();
        // A failed task returns its errCode, e.g. 404 after a client-error response. Every other
        // state returns 0.
        return task.finishStatus == Task.P2SP_TASK_INFO_FINISH_STATUS_FAILED ? task.errCode : 0;
    }

    /** out[0]: connection details of the task; returns the last connection end reason */
    public synchronized int GetLocalLogInfo(int taskId, String[] out) {
        Task task = m_tasks.get(taskId);
        if (task == null) {
            out[0] = "";
            return 0;
        }
        out[0] = "Url|" + task.httpUrl + "|Ips|" + task.ips + "|Conns|" + task.http.size() + "|MaxConn|" + task.maxConnect
                + "|Retries|" + task.retries + "|LastReason|" + task.lastReason + "|Peers|" + (task.p2pMgr == null ? 0 : task.p2pMgr.GetCurConns());
        return task.lastReason;
    }

    public synchronized boolean SetParamTask(int taskId, String name, String value, long param) {
        Task task = m_tasks.get(taskId);
        if (task == null) {
            return false;
        }
        if ("agent".equals(name)) {
            task.agent = value;
        } else if ("maxconnect".equals(name)) {
            try {
                // Surrounding spaces are trimmed, and values below 1 become 1. For example, " 0 "
                // gives 1.
                task.maxConnect = Math.max(1, Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                return false;
            }
            task.pieceMgr.setMaxConnects(task.maxConnect);
        } else if (!"tfw".equals(name)) {
            // "tfw" is taken, but the connections never go through the traversal proxy
            return false;
        }
        return true;
    }

    public boolean SetParamTask(int taskId, String name, String value, String[] outValue) {
        return SetParamTask(taskId, name, value, 0L);
    }

    public synchronized boolean SetConfigString(String name, String value) {
        if ("timeout".equals(name)) {
            try {
                int seconds = Integer.parseInt(value.trim());
                // A non-positive value is ignored but still reported as accepted.
                if (seconds > 0) {
                    Base.taskTimeout = seconds;
                }
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    public synchronized boolean SetConfigInt(String name, int value) {
        if ("nat_model".equals(name)) {
            Base.natModel = value;
            return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- notifications (any thread)

    public void NotifyP2PLogin() {
        // Runs on the caller's thread and is not queued.
        if (Base.LogInTracker) {
            CTrackerAgent tracker = Engine.getTrackerInstance();
            if (tracker != null) {
                tracker.Login();
            }
        }
    }

    public void NotifyHttpDns(int taskId, String host, int n, String[] ips) {
        Msg msg = new Msg();
        msg.type = MsgType.MSG_HTTP_DNS;
        msg.taskId = taskId;
        msg.str = host;
        msg.a = n;
        // The array is cloned because onDns reads it later on the message thread.
        msg.strs = ips == null ? null : ips.clone();
        post(msg);
    }

    /** torrent hosts are not fetched by this engine */
    public void NotifyTorrentDns(int taskId, String host, int n, String[] ips) {
    }

    public void NotifyHttpConnect(int taskId, int cid) {
        post(MsgType.MSG_HTTP_CONNECT, taskId, cid, 0, 0, 0);
    }

    public void NotifyHttpHeader(int taskId, int cid, int httpCode) {
        post(MsgType.MSG_HTTP_HEADER, taskId, cid, httpCode, 0, 0);
    }

    public void NotifyHttpData(int taskId, int cid, long offset, int len, byte[] data) {
        Msg msg = new Msg();
        msg.type = MsgType.MSG_HTTP_DATA;
        msg.taskId = taskId;
        msg.cid = cid;
        msg.offset = offset;
        msg.a = len;
        // When len <= 0 the copy is null, and onHttpData then ignores the message.
        msg.data = copy(data, len);
        post(msg);
    }

    public void NotifyHttpError(int taskId, int cid, int reason) {
        post(MsgType.MSG_HTTP_ERROR, taskId, cid, reason, 0, 0);
    }

    /** the server closed in the middle of the body; the error that follows handles it */
    public void NotifyHttpBlock(int taskId, int cid, int param) {
    }

    public void NotifyP2PPeers(int taskId, int trackerIp, int port, int delayMs, int len, byte[] buf) {
        // Only the length and the peer bytes travel. The tracker address, port and delay are not
        // queued.
        post(MsgType.MSG_P2P_GETPEERS, taskId, 0, len, 0, 0, copy(buf, len));
    }

    public void NotifyP2PTrackerPeer(byte[] infohash, CP2PClient client) {
        Msg msg = new Msg();
        msg.type = MsgType.MSG_P2P_TRACKERPEER;
        // Carries no task id. onTrackerPeer finds the task by the first 20 bytes of the hash.
        msg.data = copy(infohash, 20);
        msg.obj = client;
        post(msg);
    }

    public void NotifyP2PRelease(int taskId, int cid) {
        post(MsgType.MSG_P2P_RELEASE, taskId, cid, 0, 0, 0);
    }

    public boolean NotifyP2PConnect(int taskId, int cid) {
        post(MsgType.MSG_P2P_CONNECT, taskId, cid, 0, 0, 0);
        return true;
    }

    public boolean NotifyP2PBitfield(int taskId, int cid, int len, byte[] bitfield) {
        post(MsgType.MSG_P2P_BITFIELD, taskId, cid, len, 0, 0, copy(bitfield, len));
        return true;
    }

    /** the metafile is not served to peers */
    public boolean NotifyP2PMetaReq(int taskId, int cid) {
        return false;
    }

    public boolean NotifyP2PMetaFile(int taskId, int cid, int len, byte[] metaFile) {
        post(MsgType.MSG_P2P_METAFILE, taskId, cid, len, 0, 0, copy(metaFile, len));
        return true;
    }

    public boolean NotifyP2PHave(int taskId, int cid, int index) {
        post(MsgType.MSG_P2P_HAVE, taskId, cid, index, 0, 0);
        return true;
    }

    public boolean NotifyP2PDataReq(int taskId, int cid, int index, int begin, int len) {
        post(MsgType.MSG_P2P_DATAREQ, taskId, cid, index, begin, len);
        return true;
    }

    public boolean NotifyP2PData(int taskId, int cid, int index, int begin, int len, byte[] data) {
        post(MsgType.MSG_P2P_DATA, taskId, cid, index, begin, len, copy(data, len));
        return true;
    }

    public boolean NotifyP2PCancel(int taskId, int cid, int index, int begin, int len) {
        post(MsgType.MSG_P2P_CANCEL, taskId, cid, index, begin, len);
        return true;
    }

    public boolean NotifyP2PInterested(int taskId, int cid) {
        post(MsgType.MSG_P2P_INTERESTED, taskId, cid, 0, 0, 0);
        return true;
    }

    public boolean NotifyP2PUnchoke(int taskId, int cid) {
        post(MsgType.MSG_P2P_UNCHOKE, taskId, cid, 0, 0, 0);
        return true;
    }

    public boolean NotifyP2PError(int taskId, int cid, int err) {
        post(MsgType.MSG_P2P_ERROR, taskId, cid, err, 0, 0);
        return true;
    }

    /** a disk operation's result (0 = done) from the DiskMgr thread */
    void NotifyDiskOps(int taskId, int type, int result) {
        // The disk operation type becomes the message type itself, and result goes in a.
        post(type, taskId, 0, result, 0, 0);
    }

    // ---------------------------------------------------------------- message thread

    private void dispatch(Msg msg) {
        // Handled before the task lookup because this message has no task id.
        if (msg.type == MsgType.MSG_P2P_TRACKERPEER) {
            onTrackerPeer(msg);
            return;
        }
        Task task = m_tasks.get(msg.taskId);
        // Messages for a deleted task, or for task id 0, end here.
        if (task == null) {
            return;
        }
        int t = msg.type;
        if (t == MsgType.MSG_HTTP_DNS) {
            onDns(task, msg.a, msg.strs);
        } else if (t == MsgType.MSG_HTTP_CONNECT) {
            Task.HttpConn conn = task.http.get(msg.cid);
            // The connection may already be closed by the time its connect message arrives.
            // Otherwise its assigned range starts downloading.
            if (conn != null) {
                conn.sock.AsyncStartDownload(conn.from, conn.to, true);
            }
        } else if (t == MsgType.MSG_HTTP_HEADER) {
            onHttpHeader(task, msg.cid, msg.a);
        } else if (t == MsgType.MSG_HTTP_DATA) {
            onHttpData(task, msg.cid, msg.offset, msg.a, msg.data);
        } else if (t == MsgType.MSG_HTTP_ERROR) {
            onHttpError(task, msg.cid, msg.a);
        } else if (t == MsgType.MSG_DISK_RENAMEOPS) {
            if (msg.a == 0) {
                task.finishStatus = Task.P2SP_TASK_INFO_FINISH_STATUS_SUCESS;
                updateSum();
                if (Base.openlog) QHLogger.info("TaskID:[" + task.id + "] finished " + task.savePath);
            } else {
                task.renaming = false;
                fail(task, msg.a);
            }
        } else if (t == MsgType.MSG_DISK_CHECKOPS) {
            if (msg.a == 0) {
                // A clean check leads to the rename, whose result comes back as
                // MSG_DISK_RENAMEOPS.
                Engine.getDiskMgrInstance().RenameFile(task.id, task.savePath);
            } else {
                // renaming is cleared after fail, so the unchecked slices are not saved as done
                fail(task, msg.a);
                task.renaming = false;
            }
        } else if (t == MsgType.MSG_DISK_WRITEOPS) {
            // Any failed queued write fails the whole task, because the data on disk can no longer
            // be trusted to match the bitmap.
            if (msg.a != 0) {
                fail(task, msg.a);
            }
        } else {
            dispatchP2p(task, msg);
        }
    }

    private void onDns(Task task, int n, String[] ips) {
        task.resolving = false;
        task.ips.clear();
        if (ips != null) {
            // n is bounded by the array length. Only dotted IPv4 entries are kept, so names or
            // IPv6 answers count as nothing.
            for (int i = 0; i < Math.min(n, ips.length); i++) {
                if (ips[i] != null && ips[i].trim().matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                    task.ips.add(ips[i].trim());
                }
            }
        }
        if (task.ips.isEmpty()) {
            task.lastReason = ERR_DNS;
            // With a P2pMgr the task keeps going on peers alone and only records the reason.
            if (task.isRunning() && task.p2pMgr == null) {
                fail(task, ERR_DNS);
            }
            return;
        }
        startHttp(task);
    }

    private void onHttpHeader(Task task, int cid, int code) {
        Task.HttpConn conn = task.http.get(cid);
        if (conn == null) {
            return;
        }
        // 3xx codes return with no action. Every other non-2xx code is recorded and goes through
        // the error path as reason 20502. For example, a 404 becomes fail(task, 404) there.
        if (code != 200 && code != 206) {
            if (code < 300 || code >= 400) {
                task.httpCode = code;
                onHttpError(task, cid, 20502);
            }
            return;
        }
        task.httpCode = code;
        long len = conn.sock.GetContentLength();
        String type = conn.sock.GetContentType();
        task.contentType = type == null ? "" : type;
        // With no length, no further connections are opened from this header.
        if (len <= 0) {
            return;
        }
        // The first length learned sizes PieceMgr and lets P2P start.
        if (task.fileLen == 0) {
            task.fileLen = len;
            task.pieceMgr.SetFileSize(len);
            startP2p(task);
        } else if (len != task.fileLen) {
            fail(task, ERR_FILE_CHANGED);
            return;
        }
        task.serverLen = len;
        if (code == 200 && conn.from > 0) {
            // the server ignores Range: start over from byte 0 on a single connection
            stopAll(task);
            task.pieceMgr = new PieceMgr(task.id);
            task.pieceMgr.Init(task.fileLen);
            task.maxConnect = 1;
            task.pieceMgr.setMaxConnects(1);
        }
        // Now that the length is known, the remaining connections up to maxConnect can be opened.
        startHttp(task);
    }

    private void onHttpData(Task task, int cid, long offset, int len, byte[] data) {
        Task.HttpConn conn = task.http.get(cid);
        // Data for a closed connection, or data arriving before any length is known, is discarded.
        if (conn == null || data == null || task.fileLen == 0) {
            return;
        }
        PieceMgr pm = task.pieceMgr;
        boolean ok = pm.WriteRange(cid, offset, offset + len);
        // When WriteRange refuses with error code 316, the data is still written, but the
        // connection is closed below. Any other refusal drops the data too.
        boolean accepted = ok || pm.getErrcode() == 316;
        if (accepted) {
            Engine.getDiskMgrInstance().WriteData(task.id, offset, data, len);
            // Starts one slice before offset, so the piece holding the slice just before the data
            // is rechecked as well.
            markPieces(task, offset - SLICE, offset + len);
            // Any accepted data resets the retry count, so only consecutive empty failures count
            // toward the limit.
            task.retries = 0;
        }
        if (!ok) {
            closeConn(task, conn);
            // The closed connection is replaced by one that gets a fresh range, unless the file is
            // complete.
            if (!checkComplete(task)) {
                startHttp(task);
            }
        }
    }

    private void onHttpError(Task task, int cid, int reason) {
        Task.HttpConn conn = task.http.get(cid);
        if (conn == null) {
            return;
        }
        task.lastReason = reason;
        // The connection is closed before its socket is queried. The socket object stays readable
        // afterwards.
        closeConn(task, conn);
        if (reason == 20502) {
            // A positive code from the socket replaces the recorded HTTP code before the 4xx
            // check.
            int code = conn.sock.GetShutdownAPIReason();
            if (code > 0) {
                task.httpCode = code;
            }
            if (task.httpCode >= 400 && task.httpCode < 500) {
                fail(task, task.httpCode);
                return;
            }
        }
        // Once the file is complete or the task is no longer running, nothing is reopened.
        if (checkComplete(task) || !task.isRunning()) {
            return;
        }
        // A connection that received data reconnects at once without counting a retry.
        if (conn.sock.GetDownloaded() > 0) {
            startHttp(task);
            return;
        }
        task.retries++;
        // For example, with GetHttpRetry() 3, the fourth consecutive failure with no data gives
        // retries 4 > 3. The task then fails only if no other connection and no P2P are left.
        // Below the limit, needConnect makes onTick reopen a connection.
        if (task.retries > task.pdown.GetHttpRetry()) {
            if (task.http.isEmpty() && task.p2pMgr == null) {
                // A recorded 4xx or 5xx code is reported in preference to the engine reason.
                fail(task, task.httpCode >= 400 ? task.httpCode : reason);
            }
        } else {
            task.needConnect = true;
        }
    }

    private void onTick() {
        // Iterates a snapshot of the task list.
        for (Task task : new ArrayList<Task>(m_tasks.values())) {
            if (!task.isRunning()) {
                continue;
            }
            if (checkComplete(task)) {
                continue;
            }
            // Once the length is known, this refills connections up to maxConnect on every tick
            // while retries stay within the limit.
            if (task.retries <= task.pdown.GetHttpRetry() && (task.needConnect || task.fileLen > 0)) {
                task.needConnect = false;
                startHttp(task);
            }
            if (task.p2pMgr != null) {
                // keeps the tracker agent interactive (heartbeats) while a P2P task runs
                Engine.getTrackerInstance().SetHaveTaskTick(Base.GetTickCount());
                task.p2pMgr.CheckTimeout();
                task.p2pMgr.DelTimeoutPeers();
                // Each peer that PieceMgr reports as hungry gets up to four new slice requests.
                Vector<Integer> hungry = task.pieceMgr.FindHungryP2P();
                for (Integer cid : hungry) {
                    requestSlices(task, cid);
                }
            }
            // Runs every tick, but saveBitmap writes only when the downloaded total changed.
            saveBitmap(task);
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** opens connections up to the task's limit while PieceMgr has ranges to hand out */
    private void startHttp(Task task) {
        // No connection opens while a check or rename is in flight, before DNS has produced an
        // address, or for a task with a hash only.
        if (!task.isRunning() || task.renaming || task.ips.isEmpty() || task.httpUrl == null) {
            return;
        }
        // Only one connection is allowed until the length is known. The first header then lets the
        // rest start.
        int max = task.fileLen == 0 ? 1 : task.maxConnect;
        while (task.http.size() < max) {
            if (!openConn(task)) {
                break;
            }
        }
    }

    private boolean openConn(Task task) {
        CID cids = Engine.getCIDInstance();
        int cid = cids.AllocCID(2);
        // Rotates through the addresses by retry count. For example, with 3 IPs and retries 4,
        // index 1 is used.
        String ip = task.ips.get(task.retries % task.ips.size());
        PieceMgr pm = task.pieceMgr;
        long[] from = {0};
        long[] to = {0};
        // On any failure the CID is cancelled and freed, so PieceMgr and the CID pool keep no
        // half-open entry.
        if (!pm.InitCID(cid, ip, task.port) || !pm.AllocRange(cid, from, to)) {
            pm.CancelCID(cid);
            cids.FreeCID(cid);
            return false;
        }
        CHttpSocket sock = new CHttpSocket();
        if (!sock.Init(task.httpUrl, task.fileLen, task.id, cid, false)) {
            pm.CancelCID(cid);
            cids.FreeCID(cid);
            return false;
        }
        sock.SetUserAgent(task.agent);
        sock.SetTimeout(CONNECT_TIMEOUT_MS, Base.taskTimeout * 1000, Base.taskTimeout * 1000);
        String target = ip;
        ProxyMgr proxy = Engine.getProxyMgrInstance();
        String proxySrv = proxy != null && proxy.IsHaveProxy() ? proxy.getProxySrv() : null;
        // A proxy is used only when its address is a dotted IPv4. The socket then connects to the
        // proxy instead of the server IP.
        if (proxySrv != null && proxySrv.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            sock.SetProxy(1, 0, proxySrv, proxy.getProxyPort(), "", "");
            target = proxySrv;
        }
        Task.HttpConn conn = new Task.HttpConn();
        conn.sock = sock;
        conn.cid = cid;
        conn.from = from[0];
        conn.to = to[0];
        // Registered before AsyncConnect, so the connect notification always finds the connection
        // in task.http.
        task.http.put(cid, conn);
        if (Base.openlog) QHLogger.info("TaskID:[" + task.id + "] cid:" + cid + " range " + from[0] + "-" + to[0]);
        sock.AsyncConnect(target);
        return true;
    }

    private void closeConn(Task task, Task.HttpConn conn) {
        // Removed from the map first. Later messages for this cid then find no connection and are
        // ignored.
        task.http.remove(conn.cid);
        conn.sock.SyncStopHttp();
        task.pieceMgr.CancelCID(conn.cid);
        Engine.getCIDInstance().FreeCID(conn.cid);
    }

    // ---------------------------------------------------------------- pieces, disk, state

    /** marks as finished every piece around [from, to) whose slices have all been written */
    private void markPieces(Task task, long from, long to) {
        PieceMgr pm = task.pieceMgr;
        PieceInfo info = new PieceInfo();
        info.Reset(task.fileLen);
        // For example, with a 65536-byte piece (4 slices), data at offset 131072 of 16384 bytes
        // arrives here with from 114688 and to 147456. That checks pieces 1 and 2.
        int first = info.GetPiecePosition(Math.max(0, from));
        // to - 1 is clamped to the last byte of the file, so the piece index never passes the last
        // piece.
        int last = info.GetPiecePosition(Math.min(task.fileLen - 1, Math.max(0, to - 1)));
        for (int piece = first; piece <= last; piece++) {
            if (pm.IsPieceAvail(piece)) {
                continue;
            }
            boolean done = true;
            for (int s = info.GetSliceBegin(piece); s < info.GetSliceEnd(piece); s++) {
                // A slice value of -1 is taken as written. Any other value leaves the piece
                // unfinished.
                if (pm.m_vecSlice.get(s) != -1) {
                    done = false;
                    break;
                }
            }
            if (done) {
                pm.SetPieceAvail(piece);
                if (task.p2pMgr != null) {
                    // Each newly complete piece is announced to connected peers.
                    task.p2pMgr.SendAnnouceHave(piece);
                }
            }
        }
    }

    /**
     * once every slice is written: check that the queued writes are on disk (MSG_DISK_CHECKOPS),
     * then rename the temp file (the result arrives as MSG_DISK_RENAMEOPS)
     */
    private boolean checkComplete(Task task) {
        // renaming stays true from here until the disk check or rename fails. Returning true keeps
        // every caller from opening new connections meanwhile.
        if (task.renaming) {
            return true;
        }
        if (!task.pieceMgr.IsFileDownloaded()) {
            return false;
        }
        task.renaming = true;
        // All connections close before the check, so no new data is queued behind it.
        stopAll(task);
        Engine.getDiskMgrInstance().CheckFile(task.id, task.savePath);
        return true;
    }

    private void saveBitmap(Task task) {
        // No save happens while the length is unknown, or while a check or rename is in flight.
        if (task.fileLen <= 0 || task.renaming) {
            return;
        }
        long down = task.downloaded();
        if (down == task.lastSavedDown) {
            return;
        }
        byte[] bitfield = task.pieceMgr.GetFinBitfield();
        if (bitfield == null) {
            return;
        }
        task.lastSavedDown = down;
        // The bitmap is written at slice granularity together with the file length. restore reads
        // it back as a type-2 file.
        Engine.getDiskMgrInstance().SetBitmap(task.id, bitfield, bitfield.length, SLICE, task.fileLen);
    }

    private void fail(Task task, int code) {
        // Only the first failure is recorded. Later calls for a finished or failed task change
        // nothing.
        if (task.finishStatus != Task.P2SP_TASK_INFO_FINISH_STATUS_WORK) {
            return;
        }
        if (Base.openlog) QHLogger.warning("TaskID:[" + task.id + "] failed " + code);
        task.errCode = code;
        task.finishStatus = Task.P2SP_TASK_INFO_FINISH_STATUS_FAILED;
        stopAll(task);
        saveBitmap(task);
        updateSum();
    }

    private void stopAll(Task task) {
        // Iterates a copy because closeConn removes entries from task.http.
        for (Task.HttpConn conn : new ArrayList<Task.HttpConn>(task.http.values())) {
            closeConn(task, conn);
        }
        if (task.p2pMgr != null) {
            for (Map.Entry<Integer, CidPcb> e : new ArrayList<Map.Entry<Integer, CidPcb>>(task.pieceMgr.m_mapCidPcb.entrySet())) {
                // Cancels every peer CID while leaving entries of type 2. The P2pMgr is then
                // stopped asynchronously and dropped, so a later startP2p builds a new one.
                if (e.getValue().getType() != 2) {
                    task.pieceMgr.CancelCID(e.getKey());
                }
            }
            task.p2pMgr.AsyncStopP2pMgr();
            task.p2pMgr = null;
        }
    }

    private void updateSum() {
        int n = 0;
        for (Task task : m_tasks.values()) {
            if (task.isRunning()) {
                n++;
            }
        }
        // Counts only tasks that are running and still at work status.
        Base.sumTaskNum = n;
    }

    // ---------------------------------------------------------------- P2P

    /** a pdown link with P2= also asks the tracker for peers once the length is known */
    private void startP2p(Task task) {
        // Needs a hash and a known length, and creates at most one P2pMgr per task.
        if (task.hash == null || task.p2pMgr != null || task.fileLen <= 0) {
            return;
        }
        task.p2pMgr = new P2pMgr();
        task.p2pMgr.InitP2pMgr(task.hash, task.fileLen, task.id, task.pdown.GetP2PMaxConn());
        task.p2pMgr.AsyncStartP2pMgr();
    }

    private void onTrackerPeer(Msg msg) {
        String hash = Base.Hash2Char(msg.data);
        for (Task task : m_tasks.values()) {
            // The first task whose hash matches, ignoring case, takes the peer. The client is
            // bound to that task only if the P2pMgr accepts it and assigns a CID.
            if (task.p2pMgr != null && hash.equalsIgnoreCase(task.hash)) {
                int[] cid = new int[1];
                CP2PClient client = (CP2PClient) msg.obj;
                if (task.p2pMgr.OnNotifyP2PTrackerPeer(client, cid)) {
                    client.InitTask(task.id, cid[0], msg.data, 0L);
                }
                return;
            }
        }
    }

    private void requestSlices(Task task, int cid) {
        int[] piece = new int[1];
        int[] from = new int[1];
        int[] to = new int[1];
        // At most four requests per call. The loop stops early when PieceMgr has no slice left or
        // a send fails.
        for (int i = 0; i < 4 && task.pieceMgr.AllocSlice(cid, piece, from, to); i++) {
            if (!task.p2pMgr.SendRequest(cid, piece[0], from[0], to[0])) {
                break;
            }
        }
    }

    private void dispatchP2p(Task task, Msg msg) {
        P2pMgr p2p = task.p2pMgr;
        // Peer messages that arrive after stopAll dropped the P2pMgr are ignored.
        if (p2p == null) {
            return;
        }
        int t = msg.type;
        PieceMgr pm = task.pieceMgr;
        if (t == MsgType.MSG_P2P_GETPEERS) {
            p2p.OnNotifyP2PPeers(msg.a, msg.data, 0, 1, 1);
        } else if (t == MsgType.MSG_P2P_CONNECT) {
            if (p2p.OnNotifyP2PConnect(msg.cid)) {
                P2pConnInfo info = p2p.GetConnInfo(msg.cid);
                // The peer's address and port are taken from its connection info so PieceMgr can
                // track this CID.
                pm.InitCID(msg.cid, Base.intToIp(info.m_ppeer.m_ip), Base.Tounsigned(info.m_ppeer.m_port), null, 0,
                        eP2pType.eP2pTypeUtp, info.m_ppeer.m_version);
            }
        } else if (t == MsgType.MSG_P2P_BITFIELD) {
            pm.UpdateCID(msg.cid, msg.data, msg.a);
            p2p.OnNotifyP2PBitfield(msg.cid, msg.a, msg.data);
        } else if (t == MsgType.MSG_P2P_HAVE) {
            pm.UpdateCID(msg.cid, msg.a);
            p2p.OnNotifyP2PHave(msg.cid, msg.a);
        } else if (t == MsgType.MSG_P2P_UNCHOKE) {
            requestSlices(task, msg.cid);
        } else if (t == MsgType.MSG_P2P_DATA) {
            if (msg.data == null) {
                return;
            }
            int index = msg.a;
            int begin = msg.b;
            int len = msg.c;
            boolean ok = pm.WriteSlice(msg.cid, index, begin, begin + len);
            if (ok || pm.getErrcode() == 316) {
                // The file offset is rebuilt from the piece index. For example, index 3, piece
                // size 65536 and begin 16384 give offset 212992.
                long offset = (long) index * pm.GetPieceSize() + begin;
                Engine.getDiskMgrInstance().WriteData(task.id, offset, msg.data, len);
                markPieces(task, offset - SLICE, offset + len);
            }
            // The P2pMgr is told of the received length even when PieceMgr refused the data.
            p2p.OnNotifyP2PData(msg.cid, len);
            if (!checkComplete(task)) {
                requestSlices(task, msg.cid);
            }
        } else if (t == MsgType.MSG_P2P_DATAREQ) {
            p2p.OnNotifyP2PDataReq(msg.cid, msg.a, msg.b, msg.c);
        } else if (t == MsgType.MSG_P2P_CANCEL) {
            p2p.OnNotifyP2PCancel(msg.cid, msg.a, msg.b, msg.c);
        } else if (t == MsgType.MSG_P2P_INTERESTED) {
            p2p.OnNotifyP2PInterested(msg.cid);
        } else if (t == MsgType.MSG_P2P_METAFILE) {
            pm.LoadTorrent(msg.data, msg.a, task.hash);
        } else if (t == MsgType.MSG_P2P_ERROR) {
            // The CID is cancelled in PieceMgr before the P2pMgr drops the peer.
            pm.CancelCID(msg.cid);
            p2p.OnNotifyP2PError(msg.cid, msg.a);
        } else if (t == MsgType.MSG_P2P_RELEASE) {
            pm.CancelCID(msg.cid);
            p2p.OnNotifyP2PRelease(msg.cid);
        }
    }
}
