package com.component.download;

/**
 * Result of a download URL check: the HTTP code and the length the server reports (-1 unknown);
 * code -1 when the server could not be reached.
 */
public interface DownloadCheckListener {
    void onChecked(String url, int httpCode, long contentLength);
}
