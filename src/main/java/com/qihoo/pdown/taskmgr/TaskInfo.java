package com.qihoo.pdown.taskmgr;

/** A task's state as QueryTask reports it. */
public class TaskInfo {
    public int nTaskid;
    public int nStatus;
    public int nFinishStatus;
    /** the final path once the engine has finished the file */
    public String strFileName;
    public String strContentType;
    /** length the server reported, 0 until it answered */
    public long I64FileLen;
    /** bytes done, restored ones included */
    public long I64TotalDownloadLen;
    /** bytes that came from peers */
    public long I64SpeedUpDataLen;

    @Override
    public String toString() {
        return "TaskInfo{id=" + nTaskid + " status=" + nStatus + " finish=" + nFinishStatus + " file=" + strFileName
                + " type=" + strContentType + " len=" + I64FileLen + " down=" + I64TotalDownloadLen + " p2p=" + I64SpeedUpDataLen + "}";
    }
}
