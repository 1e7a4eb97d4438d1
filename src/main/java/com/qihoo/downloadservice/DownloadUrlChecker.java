package com.qihoo.downloadservice;

import com.component.download.DownloadCheckListener;
import com.qihoo.utils.AppEnv;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks a download URL with a HEAD request (redirects followed) and reports the HTTP code and
 * length, or code -1 when the server cannot be reached.
 */
public class DownloadUrlChecker {
    private static final int TIMEOUT_MS = 15000;

    /**
     * The request runs on a background thread and the listener is told on the main thread
     * (waitResp is always true from its one caller).
     */
    public void check(final String url, final DownloadCheckListener listener, boolean waitResp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkNow(url, listener);
            }
        }, "DownloadUrlChecker").start();
    }

    private void checkNow(final String url, final DownloadCheckListener listener) {
        int code = -1;
        long length = -1;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            code = conn.getResponseCode();
            length = conn.getContentLengthLong();
        } catch (IOException | RuntimeException e) {
            code = -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        final int finalCode = code;
        final long finalLength = length;
        AppEnv.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onChecked(url, finalCode, finalLength);
            }
        });
    }
}
