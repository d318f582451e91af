package com.belvomex.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs a task and logs what it throws, so a repeating schedule keeps running after a failure. */
public final class LogExceptionRunnable implements Runnable {
    private static final Logger log = Logger.getLogger(LogExceptionRunnable.class.getName());
    private final Runnable task;

    public LogExceptionRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Throwable t) {
            log.log(Level.WARNING, "task failed", t);
        }
    }
}
