/*
 * Holds one process-wide executor whose threads come from PriorityThreadFactory. The cached pool
 * creates threads on demand and reuses idle ones, so posts never wait behind a fixed thread count.
 */
package com.qihoo.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background executor.
 */
public class BackgroundExecutors {

    public static class Executor {
        private final ExecutorService service = Executors.newCachedThreadPool(
                r -> PriorityThreadFactory.newThread("global-executor", r));

        public void post(Runnable runnable) {
            service.execute(runnable);
        }
    }

    private static final Executor GLOBAL = new Executor();

    public static Executor getGlobalExecutor() {
        return GLOBAL;
    }
}
