package com.component.task;

/**
 * The main process's scheduled tasks, started at the end of AppInitializer.initAll. The first
 * commit names no task to schedule, so start() has nothing to run.
 */
public class ScheduledTasks {

    private static final ScheduledTasks INSTANCE = new ScheduledTasks();

    public static ScheduledTasks getInstance() {
        return INSTANCE;
    }

    public void start() {
    }
}
