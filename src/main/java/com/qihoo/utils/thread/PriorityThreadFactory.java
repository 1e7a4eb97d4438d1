/*
 * Each runnable is wrapped so that the new thread lowers its own priority as it starts. Daemon
 * threads do not keep the JVM alive.
 */
package com.qihoo.utils.thread;

/**
 * Makes background threads at background priority.
 */
public class PriorityThreadFactory {

    public static Thread newThread(String name, Runnable runnable) {
        Thread thread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            runnable.run();
        }, name);
        thread.setDaemon(true);
        return thread;
    }
}
