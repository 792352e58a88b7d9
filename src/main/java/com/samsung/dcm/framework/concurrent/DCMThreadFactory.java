/*
 * Builds named threads for the framework's executors and holds shared static factories and
 * unbounded task queues, one per kind of work. Each factory's single count is stored as both its
 * minimum and maximum. DCMThreadPoolExecutor takes a factory and a queue in its constructor and
 * sizes its pool from the factory's getMinThreadCount and getMaxThreadCount. Threads are numbered
 * per factory, so the first two HEAVY threads are named HEAVY#0 and HEAVY#1.
 */
package com.samsung.dcm.framework.concurrent;

import com.samsung.commons.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

public class DCMThreadFactory implements ThreadFactory {
    /**
     * Per-pool thread counts; each is passed as both maximum and minimum, so a pool built from
     * these factories has a fixed size while it is busy.
     */
    private static final int MAX_REBUILD_THREAD = 1;
    private static final int MAX_BROADCAST_THREAD = 1;
    private static final int MAX_HEAVY_THREAD = 2;
    private static final int MAX_WORKER_THREAD = 3;
    private final static int MAX_LUCENE_THREAD = 1;
    /**
     * Created during class initialisation, so every caller of a getter shares the same instance
     * and its thread counter.
     */
    private static DCMThreadFactory mPrimaryFactory = new DCMThreadFactory("WORKER", MAX_WORKER_THREAD, MAX_WORKER_THREAD);
    private static DCMThreadFactory mSyncFactory = new DCMThreadFactory("REBUILD", MAX_REBUILD_THREAD, MAX_REBUILD_THREAD);
    private static DCMThreadFactory mHeavyFactory = new DCMThreadFactory("HEAVY", MAX_HEAVY_THREAD, MAX_HEAVY_THREAD);
    private static DCMThreadFactory mLuceneFactory = new DCMThreadFactory("LUCENE", MAX_LUCENE_THREAD, MAX_LUCENE_THREAD);
    private static DCMThreadFactory mNotificationFactory = new DCMThreadFactory("BROADCASET", MAX_BROADCAST_THREAD, MAX_BROADCAST_THREAD);

    /**
     * Unbounded queues: a ThreadPoolExecutor adds threads beyond its core size only when the queue
     * is full, which never happens here, so min and max are set equal.
     */
    private static LinkedBlockingQueue<Runnable> mPrimaryQueue = new LinkedBlockingQueue<Runnable>();
    private static LinkedBlockingQueue<Runnable> mSyncQueue = new LinkedBlockingQueue<Runnable>();
    private static LinkedBlockingQueue<Runnable> mHeavyQueue = new LinkedBlockingQueue<Runnable>();
    private static LinkedBlockingQueue<Runnable> mLuceneQueue = new LinkedBlockingQueue<Runnable>();

    private static DCMThreadFactory mCommandProcessorFactory = new DCMThreadFactory("COMMAND_PROCESSOR", 1, 1);
    private static LinkedBlockingQueue<Runnable> mCommandProcessorQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Suffix for the next thread name; starts at 0 and is increased after each use in newThread.
     */
    private int mThreadNo = 0;

    private final String mThreadName;
    private int mMaxThreadCount = 0;
    private int mMinThreadCount = 0;

    /**
     * Counts are stored unchecked; a negative count, or a max below the min, is rejected only by
     * ThreadPoolExecutor's constructor with IllegalArgumentException.
     */
    public DCMThreadFactory(String name, int max_thread, int min_thread) {
        mThreadName = name;
        mMaxThreadCount = max_thread;
        mMinThreadCount = min_thread;
    }

    public int getMaxThreadCount() {
        return mMaxThreadCount;
    }

    public int getMinThreadCount() {
        return mMinThreadCount;
    }

    public Thread newThread(final Runnable r) {
        Thread thread = new Thread(r);
        thread.setName(mThreadName + "#" + mThreadNo++);
        // A throwable escaping the runnable is logged under this class's name, its stack trace
        // printed, then rethrown wrapped in a RuntimeException.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(DCMThreadFactory.class.getSimpleName(), "Thread crashed ");
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        });
        return thread;
    }

    public static DCMThreadFactory getPrimaryFactory() {
        return mPrimaryFactory;
    }

    public static DCMThreadFactory getSyncFactory() {
        return mSyncFactory;
    }

    public static DCMThreadFactory getHeavyFactory() {
        return mHeavyFactory;
    }

    public static DCMThreadFactory getLuceneFactory() {
        return mLuceneFactory;
    }

    public static DCMThreadFactory getNotificationFactory() {
        return mNotificationFactory;
    }

    public static LinkedBlockingQueue<Runnable> getPrimaryQueue() {
        return mPrimaryQueue;
    }

    public static LinkedBlockingQueue<Runnable> getSyncQueue() {
        return mSyncQueue;
    }

    public static LinkedBlockingQueue<Runnable> getHeavyQueue() {
        return mHeavyQueue;
    }

    public static LinkedBlockingQueue<Runnable> getLuceneQueue() {
        return mLuceneQueue;
    }

    public static DCMThreadFactory getCommandProcessorFactory() {
        return mCommandProcessorFactory;
    }

    public static LinkedBlockingQueue<Runnable> getCommandProcessorQueue() {
        return mCommandProcessorQueue;
    }
}
