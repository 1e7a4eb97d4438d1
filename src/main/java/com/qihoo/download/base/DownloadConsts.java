package com.qihoo.download.base;

/**
 * Download status numbers shared by the client, the download process and the engine:
 * 190 queued, 191 pending, 192 running, 193 paused, 196 pausing, 187 cancelling, 189 stopped after
 * the server-size check, 200 success, 490 cancelled, 491 exception, 10494 success by temp-file
 * rename, 10495/10496 paused variants, 10497 files vanished, 10499 aborted while running, -2 reset,
 * other negatives an engine error.
 */
public class DownloadConsts {

    public static final int STATUS_CANCELLING = 187;
    public static final int STATUS_SERVER_CHECK_STOP = 189;
    public static final int STATUS_QUEUED = 190;
    public static final int STATUS_PENDING = 191;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED = 193;
    public static final int STATUS_PAUSING = 196;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_CANCELED = 490;
    public static final int STATUS_EXCEPTION = 491;
    public static final int STATUS_SUCCESS_RENAMED = 10494;
    public static final int STATUS_FILE_VANISHED = 10497;
    public static final int STATUS_ABORTED = 10499;
    public static final int STATUS_RESET = -2;

    /** Error codes of the check after a download that fails the same way when tried again. */
    public static final int ERROR_MD5_MISMATCH = 2001;
    public static final int ERROR_SIGN_MISMATCH = 2002;
    public static final int ERROR_NOT_APK = 2003;

    public static boolean isStatusCompleted(int status) {
        return (status >= 200 && status < 300) || (status >= 400 && status < 600)
                || status == STATUS_SUCCESS_RENAMED || status == STATUS_FILE_VANISHED
                || status == STATUS_ABORTED || (status < 0 && status != STATUS_RESET);
    }

    public static boolean isDownloadError(int status) {
        if (status == STATUS_CANCELED) {
            return false;
        }
        return (status >= 400 && status < 600) || (status < 0 && status != STATUS_RESET)
                || status == STATUS_FILE_VANISHED || status == STATUS_ABORTED
                || status == STATUS_SERVER_CHECK_STOP;
    }

    public static boolean isStatusDownloading(int status) {
        return status == STATUS_QUEUED || status == STATUS_PENDING || status == STATUS_RUNNING;
    }

    public static boolean isPausingOrPaused(int status) {
        return status == STATUS_PAUSED || status == STATUS_PAUSING;
    }

    public static boolean isStatusSuccess(int status) {
        return status == STATUS_SUCCESS || status == STATUS_SUCCESS_RENAMED;
    }

    public static boolean isStatusCancel(int status) {
        return status == STATUS_CANCELED || status == STATUS_CANCELLING;
    }

    public static boolean isFailWhenDownloadFinish(int errorCode) {
        return errorCode == ERROR_MD5_MISMATCH || errorCode == ERROR_SIGN_MISMATCH || errorCode == ERROR_NOT_APK;
    }
}
