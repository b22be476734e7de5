/*
 * A process-wide list of started tasks: each one is registered here, and cancelAll asks all of
 * them to stop, interrupting running ones, then empties the list; both are synchronized on the
 * single instance.
 */
package com.lorritor;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens' running tasks so that a closing screen can cancel them.
 */
public class AsyncTaskRegistry {
    private static final AsyncTaskRegistry instance = new AsyncTaskRegistry();
    private final List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();

    public static AsyncTaskRegistry getInstance() {
        return instance;
    }

    public synchronized void register(AsyncTask<?, ?, ?> task) {
        tasks.add(task);
    }

    public void addTask(AsyncTask<?, ?, ?> task) {
        register(task);
    }

    /**
     * Tasks that have already finished stay listed until this call; cancelling them has no effect.
     */
    public synchronized void cancelAll() {
        for (AsyncTask<?, ?, ?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }
}
