package com.download.client;

/**
 * Holds the data-network dialog callback type; it is the callback DownloadServiceClient takes.
 */
public class DataNetDialogHelper {

    public interface DataNetDialogCallback extends DownloadServiceClient.DataNetDialogCallback {
    }
}
