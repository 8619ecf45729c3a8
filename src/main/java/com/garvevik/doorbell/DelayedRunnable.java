package com.garvevik.doorbell;

/**
 * A task meant to be run later, for example posted with a delay to a view or handler.
 */
final class DelayedRunnable implements Runnable {

    private final Runnable task;

    DelayedRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Throws NullPointerException here when built with a null task.
        task.run();
    }
}
