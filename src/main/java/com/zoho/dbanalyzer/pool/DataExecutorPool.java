/*
 * Wraps a fixed thread pool: tasks are submitted one by one and their futures kept in a list,
 * waitForTaskCompletion blocks on all of them before reporting a failure, and close() stops the
 * pool. Submit and wait from one thread, because the future list is a plain ArrayList.
 */
package com.zoho.dbanalyzer.pool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A fixed pool of worker threads for the data comparison tasks.
 */
public class DataExecutorPool implements AutoCloseable {
    private final ExecutorService executor;
    private final List<Future<Boolean>> tasks = new ArrayList<>();

    public DataExecutorPool(int poolSize) {
        // A size of zero or less becomes one thread, so submitted tasks always have a thread to
        // run them.
        executor = Executors.newFixedThreadPool(Math.max(1, poolSize));
    }

    public void submitTaskForWorker(Callable<Boolean> task) {
        tasks.add(executor.submit(task));
    }

    /**
     * Waits for every submitted task, then throws the first failure of a task, if any.
     */
    public void waitForTaskCompletion() throws InterruptedException, ExecutionException {
        ExecutionException failure = null;
        for (Future<Boolean> task : tasks) {
            try {
                // Each get() blocks until that task ends; only success or failure is used, and the
                // Boolean result is ignored.
                task.get();
            } catch (ExecutionException e) {
                // Keeps the first failure in submit order, but goes on waiting so that every task
                // has ended before anything is thrown.
                failure = failure == null ? e : failure;
            }
        }
        // Cleared before the throw, so the next batch waits only for its own tasks.
        tasks.clear();
        if (failure != null) {
            throw failure;
        }
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks and drops the ones still queued.
        executor.shutdownNow();
    }
}
