package com.qihoo.utils.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread with a queue: tasks run one after another in the order posted.
 */
public class LooperThread {

    private final Handler handler;

    public LooperThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void postTask(Runnable task) {
        handler.post(task);
    }
}
