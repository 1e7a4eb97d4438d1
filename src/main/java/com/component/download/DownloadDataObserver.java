package com.component.download;

/**
 * A download observer that also has a start and a stop.
 */
public interface DownloadDataObserver extends DownloadObserver {
    void onStart();

    void onStop();
}
