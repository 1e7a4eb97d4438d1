package com.qihoo.pdown.taskmgr;

import com.qihoo.pdown.uitls.Base;
import com.qihoo.pdown.uitls.QHLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One download file, used only on the DiskMgr thread. Data goes to name+".temp"; the bitmap of
 * finished slices goes to the index file name+".temp!" (read back by Base.LoadMemFile); on rename
 * the temp file becomes the final name and the index file is dropped. Results go to TaskMgr.
 */
class DiskFile {
    static final String TEMP_EXT = ".temp";
    static final String INDEX_EXT = ".temp!";

    private final int m_taskId;
    private long m_fileLen;
    private String m_name;
    private RandomAccessFile m_raf;
    private boolean m_bWriteError;

    DiskFile(int taskId, long fileLen, byte[] buffer, boolean bEncode, boolean fastMode) {
        m_taskId = taskId;
        m_fileLen = fileLen;
    }

    int getTaskId() {
        return m_taskId;
    }

    /**
     * opens an existing name+".temp" (resume); a new one is created at the first write, so a task
     * that never gets a byte (the origin refused it) leaves no file; false when it can't be opened
     */
    boolean OpenFile(String name, long fileLen) {
        m_name = name;
        if (fileLen > 0) {
            m_fileLen = fileLen;
        }
        try {
            if (new File(name + TEMP_EXT).exists()) {
                openTemp();
            }
            return true;
        } catch (IOException e) {
            if (Base.openlog) QHLogger.severe("DiskFile OpenFile " + name + " " + e);
            return false;
        }
    }

    private void openTemp() throws IOException {
        File temp = new File(m_name + TEMP_EXT);
        File dir = temp.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        m_raf = new RandomAccessFile(temp, "rw");
    }

    void UnInit(boolean delete) {
        close();
        if (delete && m_name != null) {
            new File(m_name + TEMP_EXT).delete();
            new File(m_name + INDEX_EXT).delete();
        }
    }

    private void close() {
        if (m_raf != null) {
            try {
                m_raf.close();
            } catch (IOException e) {
            }
            m_raf = null;
        }
    }

    /** pieces are not verified on disk, so the hash is not kept */
    void SetFileHash(byte[] hash, int len) {
    }

    void WriteData(long offset, byte[] buf, int len) {
        DiskMgr.m_lOutDatasize += len;
        if (m_name == null || m_bWriteError) {
            return;
        }
        try {
            if (m_raf == null) {
                openTemp();
            }
            m_raf.seek(offset);
            m_raf.write(buf, 0, len);
        } catch (IOException e) {
            m_bWriteError = true;
            if (Base.openlog) QHLogger.severe("DiskFile WriteData " + m_name + " " + e);
            TaskMgr mgr = Engine.getTaskMgrInstance();
            if (mgr != null) {
                mgr.NotifyDiskOps(m_taskId, MsgType.MSG_DISK_WRITEOPS, TaskMgr.ERR_DISK_WRITE);
            }
        }
    }

    /** uploading to peers is not supported (their requests are refused), so nothing is read */
    void ReadData(int tag, long offset, int len) {
    }

    void CheckData(int param) {
    }

    void CheckDataStatus() {
    }

    /** true while checks are pending; pieces are not re-checked on disk */
    boolean CheckIndexData(int cnt) {
        return false;
    }

    void Timer(long now) {
    }

    /** saves the finished-slice (chunk 16 KiB) or finished-piece bitmap as the index file */
    void SetBitmap(byte[] bitmap, int len, int chunkSize, long fileLen) {
        // a temp file deleted meanwhile (download cancelled) gets no index back
        if (m_name == null || m_raf == null || fileLen <= 0 || !new File(m_name + TEMP_EXT).exists()) {
            return;
        }
        m_fileLen = fileLen;
        Base.SaveMemFile(m_name + INDEX_EXT, bitmap, len, fileLen, chunkSize == 16384 ? 2 : 1);
    }

    /** moves name+".temp" to the final name (truncated to the file length) and drops the index */
    void RenameFile(String finalName) {
        int result = 0;
        try {
            if (m_raf != null && m_fileLen > 0 && m_raf.length() > m_fileLen) {
                m_raf.setLength(m_fileLen);
            }
        } catch (IOException e) {
        }
        close();
        File temp = new File(m_name + TEMP_EXT);
        File dest = new File(finalName);
        if (m_bWriteError) {
            result = TaskMgr.ERR_DISK_WRITE;
        } else if (dest.exists() && !dest.delete()) {
            result = TaskMgr.ERR_DISK_RENAME;
        } else if (!temp.renameTo(dest)) {
            result = TaskMgr.ERR_DISK_RENAME;
        } else {
            new File(m_name + INDEX_EXT).delete();
        }
        TaskMgr mgr = Engine.getTaskMgrInstance();
        if (mgr != null) {
            mgr.NotifyDiskOps(m_taskId, MsgType.MSG_DISK_RENAMEOPS, result);
        }
    }

    /** queued behind the task's writes: when it runs, every write before it is on disk */
    void CheckFile(String name) {
        TaskMgr mgr = Engine.getTaskMgrInstance();
        if (mgr != null) {
            mgr.NotifyDiskOps(m_taskId, MsgType.MSG_DISK_CHECKOPS, m_bWriteError ? TaskMgr.ERR_DISK_WRITE : 0);
        }
    }
}
