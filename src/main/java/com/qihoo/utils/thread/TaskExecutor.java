package com.qihoo.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs AsyncTaskEx tasks on a small pool of background threads.
 */
public class TaskExecutor {

    private final ExecutorService pool = Executors.newFixedThreadPool(2,
            r -> PriorityThreadFactory.newThread("task-executor", r));

    @SafeVarargs
    public final <P> void execute(AsyncTaskEx<P, ?, ?> task, P... params) {
        task.executeOn(pool, params);
    }
}
