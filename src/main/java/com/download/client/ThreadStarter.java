/*
 * Answers the data-network dialog callback by building a Thread around a Runnable whose body is
 * empty.
 */
package com.download.client;

public class ThreadStarter implements DataNetDialogHelper.DataNetDialogCallback {
    public ThreadStarter() {
    }

    @Override
    public void showDataNetDialog() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

            }
        };
        Thread thread = new Thread(runnable);
    }
}
