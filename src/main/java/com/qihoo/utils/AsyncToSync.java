package com.qihoo.utils;

/**
 * Waits for an asynchronous callback: pause() before the call, resume() in the callback, callWait() to block until then.
 */
public class AsyncToSync {

    private boolean paused;

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void callWait() {
        while (paused) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
