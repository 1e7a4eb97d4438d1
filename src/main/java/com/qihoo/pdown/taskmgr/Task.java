package com.qihoo.pdown.taskmgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One download task of TaskMgr: its source, its pieces, its connections and its state. */
public class Task {
    public static final int TASK_INIT = 0;
    public static final int TASK_RUNNING = 1;
    public static final int TASK_PAUSE = 2;

    public static final int P2SP_TASK_INFO_FINISH_STATUS_WORK = 0;
    public static final int P2SP_TASK_INFO_FINISH_STATUS_SUCESS = 1;
    public static final int P2SP_TASK_INFO_FINISH_STATUS_FAILED = 2;

    /** one HTTP connection and the range it was given (to is exclusive, -1 = to the end) */
    static class HttpConn {
        CHttpSocket sock;
        int cid;
        long from;
        long to;
    }

    final int id;
    final String savePath;
    final PdownMgr pdown = new PdownMgr();
    String httpUrl;
    String host;
    int port;
    /** 40-hex info hash of a pdown link with P2=, else null */
    String hash;
    PieceMgr pieceMgr;
    P2pMgr p2pMgr;

    int status = TASK_INIT;
    int finishStatus = P2SP_TASK_INFO_FINISH_STATUS_WORK;
    /** why the task failed: an HTTP code (404...) or an engine reason (20xxx, 30xxx) */
    int errCode;
    int lastReason;
    int httpCode;
    long fileLen;
    long serverLen;
    String contentType = "";
    String agent = "";
    int maxConnect = 1;
    boolean renaming;
    boolean needConnect;
    boolean resolving;
    int retries;
    long lastSavedDown = -1;
    final List<String> ips = new ArrayList<String>();
    final Map<Integer, HttpConn> http = new HashMap<Integer, HttpConn>();

    Task(int id, String savePath) {
        this.id = id;
        this.savePath = savePath;
    }

    boolean isRunning() {
        return status == TASK_RUNNING && finishStatus == P2SP_TASK_INFO_FINISH_STATUS_WORK;
    }

    long downloaded() {
        return pieceMgr.GetDownLength() + pieceMgr.GetRestoreLength();
    }
}
