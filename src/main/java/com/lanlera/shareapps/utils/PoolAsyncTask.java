/*
 * Runs AsyncTask work on its own static thread pool instead of the platform's default executor,
 * and adds a serial executor on top of that pool. executeOnPool sends the task to the pool,
 * falling back to plain execute on older releases. SerialExecutor feeds commands to the same pool
 * one at a time, so they run in submission order without overlapping.
 */
package com.lanlera.shareapps.utils;

import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncTask that runs on its own cached thread pool.
 * <p/>
 * Use {@link #executeOnPool(Object[])} instead of {@link #execute(Object[])}
 */
public abstract class PoolAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 3 + 1;

    /**
     * Threads are numbered from 1 upward, and the atomic counter keeps names distinct when the
     * pool creates threads from several callers at once.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "MyAsyncTask #" + this.threadCounter.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<>(512);

    /**
     * An {@link Executor} that runs tasks one at a time on the thread pool executor.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();
    /**
     * With zero core threads and a SynchronousQueue, each submit goes straight to an idle thread
     * or starts a new one, so tasks never wait in a queue. Threads idle for 5 seconds end.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), THREAD_FACTORY);

    /**
     * Executes the task on the thread pool executor.
     */
    public final AsyncTask<Params, Progress, Result> executeOnPool(final Params... params) {

        // executeOnExecutor only exists from Honeycomb on, so older releases go through execute.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return super.execute(params);
        } else {
            return super.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        }
    }

    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        Runnable active;

        /**
         * Takes the next wrapper or sets active to null when the deque is empty, and that null
         * tells execute a new command must restart the chain.
         */
        protected synchronized void scheduleNext() {
            if ((this.active = this.tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(this.active);
            }
        }

        @Override
        public synchronized void execute(final Runnable command) {
            this.tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        // Runs in finally so that a command that throws still hands off to the
                        // next one instead of stalling the deque.
                        SerialExecutor.this.scheduleNext();
                    }
                }
            });
            if (this.active == null) {
                scheduleNext();
            }
        }
    }
}
