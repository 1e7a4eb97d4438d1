/*
 * DiskMgr runs all disk work for download tasks on a single consumer thread. Each public method
 * packs its arguments into a DiskMsg and queues it through SendMsg. The Consumer started by Init
 * fetches these messages and dispatches them by type to the DiskFile whose task id matches.
 * Between messages it runs pending data checks, updates load statistics and drives a periodic
 * per-file timer. m_fileLst is touched only from that thread. StartFile is synchronous and must
 * come before a task's other calls, because handlers silently ignore task ids with no open file.
 */
package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;
import com.qihoo.pdown.uitls.QHSynQueue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DiskMgr {

    /**
     * Message type codes stored in DiskMsg.type; SendMsg puts RENAME, UNINIT, START and
     * CHECKDATA_STATUS at the head of the queue and all others at the tail.
     */
    private static int MSG_DISK_START =0;
    private static int MSG_DISK_START_SHARE_READ = 1;
    private static int MSG_DISK_START_SHARE_DEL = 2;
    private static int MSG_DISK_FILEHASH = 3;
    private static int MSG_DISK_WRITEDATA = 4;
    private static int MSG_DISK_CHECKDATA = 5;
    private static int MSG_DISK_CHECKDATA_STATUS = 6;
    private static int MSG_DISK_READDATA = 7;
    private static int MSG_DISK_CHECKFILE = 8;
    private static int MSG_DISK_STOP = 9;
    private static int MSG_DISK_RENAME = 10;
    private static int MSG_DISK_SETBITMAP = 11;
    private static int MSG_DISK_UNINIT = 12;

    //调试性能
    public static volatile long m_lInDatasize = 0;

    /**
     * getLoad treats m_lInDatasize minus this value as the byte count still cached. This class
     * adds to it only for writes whose task has no open file, so those bytes are not counted as
     * pending.
     */
    public static volatile long m_lOutDatasize = 0;

    /**
     * Bounded queue of m_maxMsgLen (1024) messages; getLoad reports its fill level as a percentage
     * of that size.
     */
    final QHSynQueue m_qhQueue;
    private boolean m_bInit = false;
    /**
     * Keeps the consumer loop running; it is cleared by OnNotifyUnInit on the consumer thread and
     * again by UnInit once its synchronous send returns.
     */
    private boolean b_thread_run = true;
    private int m_maxMsgLen = 1024;

    /**
     * At most one DiskFile per task id, because OnNotifyStartFile adds a file only after FindFile
     * returned null.
     */
    private List<DiskFile> m_fileLst;

    public DiskMgr(){
        m_fileLst = new ArrayList<DiskFile>();
        m_qhQueue = new QHSynQueue(m_maxMsgLen);
    }

    /**
     * Passes cnt to CheckIndexData on every file and returns true if any of them reported work.
     * The consumer then polls the queue with a zero timeout, so checks keep running without
     * waiting.
     */
    private boolean ProcCheckData(int cnt){
        boolean ret = false;
        int size = m_fileLst.size();

        for (int i = 0; i < size; ++i){
            DiskFile dFile = m_fileLst.get(i);
            if (dFile.CheckIndexData(cnt)){
                ret = true;
            }
        }

        return ret;
    }

    /**
     * With buffercopy the first dsize bytes are copied, so the caller may reuse its array; every
     * public caller passes false, so the message holds the caller's array until consumed. For an
     * async message ret is read right after queueing, before the consumer has handled it. For a
     * sync message the caller waits up to Base.taskTimeout seconds, and ret is read even if that
     * wait timed out.
     */
    private int SendMsg(int taskid, int msg, boolean bsyn, int cid,
                          long offset, byte[] data, int dsize,String strData,boolean bParam,boolean buffercopy){
        DiskMsg dMsg = new DiskMsg();
        dMsg.id = taskid;
        dMsg.cid = cid;
        dMsg.type = msg;
        dMsg.length = dsize;
        dMsg.bParam = bParam;
        if (!buffercopy) {
            dMsg.buffer = data;
        }else{
            dMsg.buffer = new byte[dsize];
            System.arraycopy(data,0,dMsg.buffer,0,dsize);
        }
        dMsg.offset = offset;
        dMsg.bsyn = bsyn;
        dMsg.strData = strData;
        if (bsyn)dMsg.sem = new Semaphore(0, true);

        try {
            // Head insertion lets these jump ahead of writes already queued, so a start or rename
            // is not delayed behind a long write backlog.
            if (msg == MSG_DISK_RENAME || msg == MSG_DISK_UNINIT||msg == MSG_DISK_START ||msg==MSG_DISK_CHECKDATA_STATUS) {
                m_qhQueue.InsertHead(dMsg);
            } else {
                m_qhQueue.InserTail(dMsg);
            }
            if (bsyn) {
                dMsg.sem.tryAcquire(Base.taskTimeout*1000, TimeUnit.MILLISECONDS);
            }
        }catch (InterruptedException inex){
            if(Base.openlog){
                StringWriter buf = new StringWriter();
                inex.printStackTrace(new PrintWriter(buf));
                QHLogger.severe("sendmsg exception "+buf.toString());
            }
        }

        return dMsg.ret;
    }

    /**
     * Only START sets msg.ret (0 on success, 1 on failure). The semaphore is released after the
     * handler has run, so a synchronous sender sees the final ret. Async messages drop their
     * buffer and string once handled, since no sender is waiting on them.
     */
    private void DispatchMsg(DiskMsg msg){
        if (msg.type == MSG_DISK_START) {
            msg.ret = OnNotifyStartFile(msg) ? 0 : 1;
        } else if (msg.type == MSG_DISK_START_SHARE_READ || msg.type == MSG_DISK_START_SHARE_DEL) {
        } else if (msg.type == MSG_DISK_FILEHASH) {
            OnNotifySetFileHash(msg);
        } else if (msg.type == MSG_DISK_WRITEDATA) {
            OnNotifyWriteData(msg);
        } else if (msg.type == MSG_DISK_CHECKDATA) {
            OnNotifyCheckData(msg);
        } else if (msg.type == MSG_DISK_CHECKDATA_STATUS) {
            OnNotifyCheckDataStatus(msg);
        }else if (msg.type == MSG_DISK_READDATA) {
            OnNotifyReadData(msg);
        }else if (msg.type == MSG_DISK_CHECKFILE){
            OnNotifyCheckFile(msg);
        }else if (msg.type == MSG_DISK_STOP) {
            OnNotifyStopFile(msg);
        }else if (msg.type == MSG_DISK_RENAME){
            OnNotifyRenameFile(msg);
        } else if (msg.type == MSG_DISK_UNINIT){
            OnNotifyUnInit(msg);
        } else if (msg.type == MSG_DISK_SETBITMAP) {
            DiskFile df = FindFile(msg.id);
            if (df != null) {
                df.SetBitmap(msg.buffer, msg.length, msg.cid, msg.offset);
            }
        }

        if (msg.bsyn){
            msg.sem.release();
        }else {
            msg.buffer = null;
            msg.strData = null;
        }
    }

    /**
     * Forwards the tick to every open file; an exception from any file ends the loop early and
     * propagates to the consumer's catch.
     */
    private void Timer(long now) throws Exception{
        for (int i = 0; i < m_fileLst.size(); ++i) {
            m_fileLst.get(i).Timer(now);
        }
    }

    private DiskFile FindFile(int taskid){
        DiskFile ret = null;
        for (int i = 0; i < m_fileLst.size(); ++i) {
            DiskFile dt = m_fileLst.get(i);
            if (dt.getTaskId() == taskid) {
                ret = dt;
                break;
            }
        }
        return ret;
    }
    private void AddFile(DiskFile df){
        m_fileLst.add(df);
    }
    /**
     * The file is uninitialised with the delete flag before it is removed; the loop stops at the
     * first match, since task ids are unique.
     */
    private void DeleteFile(int taskid,boolean isDel){
        for (int i = 0; i < m_fileLst.size(); ++i) {
            DiskFile df = m_fileLst.get(i);
            if (df.getTaskId() == taskid) {
                df.UnInit(isDel);
                m_fileLst.remove(i);
                break;
            }
        }
    }

    /**
     * For START, offset carries the file length, cid > 0 the encode flag and bParam the fast mode.
     * If OpenFile fails the file is not added, and StartFile returns false. A repeated start for
     * an already open task returns true without reopening.
     */
    private boolean OnNotifyStartFile(DiskMsg msg){
        DiskFile df = FindFile(msg.id);
        if (df == null){
            df = new DiskFile(msg.id,msg.offset,msg.buffer,msg.cid>0,msg.bParam);
            if (!df.OpenFile(msg.strData,msg.offset)) {
                return false;
            }
            this.AddFile(df);
        }
        return true;
    }

    private boolean OnNotifySetFileHash(DiskMsg msg){
        DiskFile df = FindFile(msg.id);
        if (df != null){
            df.SetFileHash(msg.buffer, msg.length);
        }
        return false;
    }

    /**
     * Writes for an unknown task count as output, so the in-minus-out cache figure does not grow
     * from data that will never be written.
     */
    private boolean OnNotifyWriteData(DiskMsg msg){
        DiskFile df = FindFile(msg.id);
        if (df != null) {
            df.WriteData(msg.offset, msg.buffer, msg.length);
        }else{
            m_lOutDatasize = m_lOutDatasize + msg.length;
        }
        return true;
    }

    private boolean OnNotifyReadData(DiskMsg msg){
        DiskFile df = FindFile(msg.id);
        if (df != null){
            df.ReadData(msg.cid, msg.offset, msg.length);
        }
        return true;
    }

    private boolean OnNotifyCheckData(DiskMsg msg){
        DiskFile df = FindFile(msg.id);
        if (df != null){
            df.CheckData(msg.cid);
        }
        return true;
    }

    private boolean OnNotifyCheckDataStatus(DiskMsg msg){
        DiskFile df = FindFile(msg.id);
        if (df != null){
            df.CheckDataStatus();
        }
        return true;
    }

    /**
     * cid is 1 when StopFile was asked to delete, and it reaches DiskFile.UnInit through
     * DeleteFile.
     */
    private boolean OnNotifyStopFile(DiskMsg msg){
        DiskFile df = FindFile(msg.id);
        if (df != null){
            DeleteFile(msg.id,msg.cid>0);

            if (msg.cid == 1)
            {
            }
        }
        return false;
    }
    private boolean OnNotifyRenameFile(DiskMsg msg){
        DiskFile df = FindFile(msg.id);
        if(df != null){
            df.RenameFile(msg.strData);
        }
        return true;
    }

    private boolean OnNotifyCheckFile(DiskMsg msg){
        DiskFile df = FindFile(msg.id);
        if(df != null){
            df.CheckFile(msg.strData);
        }
        return false;
    }

    private boolean OnNotifyUnInit(DiskMsg msg){
        // Files are uninitialised but stay in m_fileLst; the consumer ends after this message.
        b_thread_run = false;
        // UnInit always sends cid 0, so files are uninitialised here without the delete flag.
        for(int i=0;i<m_fileLst.size();i++){
            DiskFile df = m_fileLst.get(i);
            df.UnInit(msg.cid>0);
        }
        return true;
    }

    /**
     * Submits one Consumer and immediately shuts the pool down. The running consumer keeps going,
     * but the pool accepts no further tasks and its thread ends when run returns. Repeated calls
     * do nothing while m_bInit is set.
     */
    public boolean Init(){
        if (!m_bInit){
            m_bInit = true;
            b_thread_run = true;

            ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
            cachedThreadPool.submit(new Consumer());
            cachedThreadPool.shutdown();
        }
        return true;
    }

    /**
     * UNINIT goes to the head of the queue and waits synchronously, so it runs before any queued
     * writes. Those writes are never handled, because the consumer stops after this message.
     */
    public boolean UnInit(){
        SendMsg(0, MSG_DISK_UNINIT, true, 0, 0, null, 0, null, false, false);
        m_bInit = false;
        b_thread_run = false;
        return true;
    }

    /**
     * The encode flag travels in cid and the file length in offset; this is the only synchronous
     * public call, so it is the only one whose return value reflects the outcome on disk.
     */
    public boolean StartFile(int taskid,String strFileName,long fileLen,byte[] buffer,int bufferlen,boolean bEncode,boolean fastMode){
        int ret = SendMsg(taskid,MSG_DISK_START,true,bEncode?1:0, fileLen, buffer, bufferlen,strFileName,fastMode,false);
        return ret==0? true:false;
    }

    public boolean SetFileHash(int taskid,byte[] bBuffer,int bufferlen){
        int ret = SendMsg(taskid, MSG_DISK_FILEHASH, false, 0, 0, bBuffer, bufferlen,null,false,false);
        return ret==0? true:false;
    }

    /**
     * Counted before queueing, together with m_lOutDatasize, to estimate how many bytes are
     * waiting in the queue; the caller's buffer is queued without a copy.
     */
    public boolean WriteData(int taskid,long offset,byte[] buffer,int bufferlen){
        m_lInDatasize = m_lInDatasize + bufferlen;
        int ret = SendMsg(taskid,MSG_DISK_WRITEDATA,false,0,offset, buffer, bufferlen,null,false,false);
        return ret==0? true:false;
    }

    /**
     * The tag travels in the cid field and is passed unchanged to DiskFile.ReadData.
     */
    public boolean ReadData(int taskid,int tag,long offset,int bufferlen){
        int ret = SendMsg(taskid,MSG_DISK_READDATA,false,tag,offset,null,bufferlen,null,false,false);
        return ret==0? true:false;
    }

    public boolean CheckData(int taskid,int bParam){
        int ret = SendMsg(taskid, MSG_DISK_CHECKDATA, false, bParam, 0, null, 0, null,false,false);
        return ret==0? true:false;
    }

    public boolean StopFile(int taskid,boolean isDel){
        int ret = SendMsg(taskid, MSG_DISK_STOP, false, isDel ? 1 : 0, 0, null, 0, null,false,false);
        return ret==0? true:false;
    }

    public boolean CheckDataStatus(int taskid){
        int ret = SendMsg(taskid, MSG_DISK_CHECKDATA_STATUS, false, 0, 0, null, 0, null,false,false);
        return ret==0? true:false;
    }

    public boolean RenameFile(int taskid,String strFile){
        int ret = SendMsg(taskid,MSG_DISK_RENAME,false,0,0,null,0,strFile,false,false);
        return ret==0? true:false;
    }

    public boolean CheckFile(int taskid,String strFile){
        int ret = SendMsg(taskid,MSG_DISK_CHECKFILE,false,0,0,null,0,strFile,false,false);
        return ret==0? true:false;
    }

    /**
     * The chunk size travels in cid and the file length in offset, matching the SETBITMAP branch
     * of DispatchMsg.
     */
    public boolean SetBitmap(int taskid,byte[] buf,int len,int nchunksize,long filelength){
        int ret = SendMsg(taskid,MSG_DISK_SETBITMAP,false,nchunksize,filelength,buf,len,null,false,false);
        return ret==0? true:false;
    }

    //说明：获取磁盘负载，即消息队列占用的百分比
    public int getLoad() throws InterruptedException{
        Base.cacheDatasize = m_lInDatasize - m_lOutDatasize;
        if(Base.cacheDatasize > Base.MaxcacheDatasize){
            Base.MaxcacheDatasize = Base.cacheDatasize;
        }

        int nsize = m_qhQueue.getDequeSize();
        if(nsize> Base.MaxDiskDequeSize)
            Base.MaxDiskDequeSize = nsize;
        return (nsize * 100) / m_maxMsgLen;
    }

    public long getInDatasize(){
        return m_lInDatasize;
    }

    public long getOutDatasize(){
        return m_lOutDatasize;
    }

    /**
     * Polls with a timeout of 0 while checks are pending, 100 ms while files are open, and 600000
     * ms when idle.
     */
    class Consumer implements Runnable {
        public void run(){

            DiskMsg diskMsg;
            boolean bProcessing = false;
            int ttl = 100;
            int millisTicker = 100;
            long lastProcTime = System.currentTimeMillis();
            long curTick ;
            while (b_thread_run) {
                try {
                    if (bProcessing) {
                        ttl = 0;
                    } else if (m_fileLst.size()>0) {
                        ttl = millisTicker;
                    } else {
                        ttl = 600000;
                    }
                    diskMsg =(DiskMsg) m_qhQueue.Fetch(ttl);
                    if (diskMsg != null) {
                        DispatchMsg(diskMsg);
                    }
                    bProcessing = ProcCheckData(10);
                    Base.DiskMgrLoad = getLoad();
                    curTick = System.currentTimeMillis();
                    // The timer fires when more than 100 ms have passed or the clock went
                    // backwards; in the latter case the difference is negative.
                    if(curTick - lastProcTime > millisTicker || curTick < lastProcTime) {
                        // the timer gets the previous tick; the new tick is kept only if it succeeds
                        Timer(lastProcTime);
                        lastProcTime = curTick;
                    }
                } catch (Exception ex) {
                    if(Base.openlog) {
                        StringWriter buf = new StringWriter();
                        ex.printStackTrace(new PrintWriter(buf));
                        QHLogger.severe("DiskMsg run exception!" + buf.toString());
                    }
                }catch (OutOfMemoryError err){
                    // Only the first out-of-memory error while OOMState is 0 lowers the cache
                    // limit to 3 MiB and the network limit to 512; the loop then keeps running.
                    if (Base.OOMState == 0) {
                        Base.OOMState = 1;
                        Base.OOMStateTime = System.currentTimeMillis();
                        Base.cacheSizeLimit = 3 * 1024 * 1024;
                        Base.NetworkLimitSpeed = 512;
                    }
                }
            }
        }
    }
}
