/*
 * Runs IDCMRunnable tasks on a ThreadPoolExecutor while tracking each submitted task by both its
 * runnable and its future, so a runnable that is still queued or running is not submitted twice
 * and can be cancelled, paused or resumed by reference. submitNewTask records a FutureWrapper;
 * afterExecute removes it and then notifies the TaskExecutionListener and the task's
 * IDCMTaskHelper. Pausing works on two levels: a flag that holds workers in beforeExecute before
 * they start a task, and pause or resume calls forwarded to every tracked runnable. pause and
 * resume take pauseLock before mFutureProtect; other methods take only mFutureProtect.
 */
package com.samsung.dcm.framework.concurrent;

import com.samsung.commons.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class DCMThreadPoolExecutor extends ThreadPoolExecutor {
    private final static String TAG = DCMThreadPoolExecutor.class.getSimpleName();

    /**
     * Guards mTaskFutureMap; every read or change of the map in this class happens while holding
     * it.
     */
    private final ReentrantLock mFutureProtect = new ReentrantLock();
    private final DoubleKeyMap mTaskFutureMap = new DoubleKeyMap();
    private final static int mKeepAliveTimeInSeconds = 5;
    /**
     * Read and written only under pauseLock; unpaused is signalled when it goes back to false.
     */
    private boolean isPaused = false;
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();

    public TaskExecutionListener mListener;

    public DCMThreadPoolExecutor(TaskExecutionListener listener, DCMThreadFactory threadfactory, LinkedBlockingQueue<Runnable> linkedBlockingQueue) {
        // Keep-alive of 5 seconds also applies to core threads because of allowCoreThreadTimeOut
        // below, so an idle pool shrinks to zero threads and the factory creates new ones on the
        // next submission.
        super(threadfactory.getMinThreadCount(), threadfactory.getMaxThreadCount(), mKeepAliveTimeInSeconds, TimeUnit.SECONDS, linkedBlockingQueue, threadfactory);
        // Replaces the default handler, which throws RejectedExecutionException, so a rejected
        // task is only logged and reported to the listener.
        setRejectedExecutionHandler(new DCMRejectedExecutionHandler());
        allowCoreThreadTimeOut(true);
        mListener = listener;
    }

    public List<Runnable> shutdownNow() {
        // Calls finishNow on tracked runnables and empties the map first, so afterExecute for
        // tasks interrupted by super.shutdownNow finds no wrapper and sends no callbacks.
        cancelTasks();
        return super.shutdownNow();
    }

    public Future<?> submit(Runnable task) {
        return super.submit(task);
    }

    /**
     * Runs on the worker thread before each task: while paused it waits here, so queued tasks do
     * not start until resume; if the wait is interrupted, the interrupt flag is restored and the
     * task runs anyway.
     */
    protected void beforeExecute(Thread t, Runnable r) {
        pauseLock.lock();
        try {
            while (isPaused) {
                unpaused.await();
            }
        } catch (InterruptedException e) {
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
        super.beforeExecute(t, r);
    }

    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
            // Called with pauseLock held, so these two locks are always taken in the order
            // pauseLock then mFutureProtect.
            doPauseAllTask();
        } finally {
            pauseLock.unlock();
        }
    }

    private void doPauseAllTask() {
        mFutureProtect.lock();
        try {
            Collection<FutureWrapper> allrunnables = mTaskFutureMap.values();
            Iterator<FutureWrapper> itr = allrunnables.iterator();
            while (itr.hasNext()) {
                itr.next().pause();
            }
        } finally {
            mFutureProtect.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            // Wakes every worker waiting in beforeExecute; each re-checks isPaused after getting
            // pauseLock back.
            unpaused.signalAll();
            doResumeAllTask();
        } finally {
            pauseLock.unlock();
        }
    }

    private void doResumeAllTask() {
        mFutureProtect.lock();
        try {
            Collection<FutureWrapper> allrunnables = mTaskFutureMap.values();
            Iterator<FutureWrapper> itr = allrunnables.iterator();
            while (itr.hasNext()) {
                itr.next().resume();
            }
        } finally {
            mFutureProtect.unlock();
        }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        Log.i(TAG, "afterExecute", r.getClass().getSimpleName());
        FutureWrapper future = null;
        mFutureProtect.lock();
        try {
            // r is the FutureTask that super.submit created, the same object used as the
            // future-map key, so this finds the wrapper of exactly this run; it is null if
            // cancelTasks already removed the entry.
            future = mTaskFutureMap.remove((Future<?>) r);
            // purge drops futures that are already cancelled from the work queue.
            super.purge();
        } catch (Exception e) {
            Log.throwable(TAG, "afterExecute", e);
            e.printStackTrace();
        } finally {
            mFutureProtect.unlock();
        }
        // Callbacks run after mFutureProtect is released, so other threads waiting on the map are
        // not held up by them; the listener receives the IDCMRunnable, not the future.
        if (future != null) {
            if (mListener != null) {
                mListener.onTaskFinished(future.mRunnable);
            }
            future.onCallback(t);
        }
    }

    public Future<?> submitNewTask(IDCMRunnable runnable, IDCMTaskHelper callback) {
        Log.i(TAG, "Task being added", runnable.getClass().getSimpleName());
        mFutureProtect.lock();
        try {
            FutureWrapper futureWrapper = mTaskFutureMap.get(runnable);
            // An existing wrapper is reused only while its future is pending or running and cancel
            // has not marked it. Example: submitting the same runnable twice while the first is
            // queued returns the first future and queues no second run.
            if (futureWrapper == null || futureWrapper.isCancelled() || futureWrapper.isDone()) {

                //If the runnable was finished once, we need to reset it's finish flag
                //so that it can be executed again
                runnable.reset();

                // super.submit wraps the runnable in a new FutureTask, which afterExecute later
                // receives as r.
                Future<?> ff = super.submit(runnable);
                futureWrapper = new FutureWrapper(ff, runnable, callback);
                mTaskFutureMap.add(futureWrapper);
                Log.i(TAG, "Task", runnable, " is submitted");
            } else {
                Log.i(TAG, "Task", runnable.getClass().getSimpleName(), " is already active not submitted");
            }
            // In the duplicate case this is the future of the task already active, otherwise the
            // new one.
            return futureWrapper.mFuture;
        } catch (Exception e) {
            Log.throwable(TAG, "submitNewTask", e);
        } finally {
            mFutureProtect.unlock();
        }
        // Reached only after an exception was caught and logged; the caller then gets null instead
        // of a future.
        return null;
    }

    public void cancelTasks(IDCMRunnable... runnables) {
        Log.i(TAG, "cancelTasks runnables", runnables);
        mFutureProtect.lock();
        try {
            // A call with no arguments passes an empty array, which takes this branch and cancels
            // every tracked task.
            if (runnables == null || runnables.length == 0) {
                //Cancel all the running tasks
                Collection<FutureWrapper> allrunnables = mTaskFutureMap.values();
                Iterator<FutureWrapper> itr = allrunnables.iterator();
                while (itr.hasNext()) {
                    // cancel only marks the wrapper and calls finishNow on its runnable; the
                    // Future itself is not cancelled, so a running task stops only if its runnable
                    // acts on finishNow.
                    itr.next().cancel(true);
                }
                mTaskFutureMap.clear();
            } else {
                for (IDCMRunnable runnable : runnables) {
                    // Runnables that are not tracked are skipped.
                    FutureWrapper future = mTaskFutureMap.remove(runnable);
                    if (future != null) {
                        future.cancel(true);
                    }
                }
            }
            super.purge();
        } finally {
            mFutureProtect.unlock();
        }
    }

    public boolean isTasksRunning(IDCMRunnable... runnables) {
        Log.d(TAG, "isTasksRunning", runnables);
        mFutureProtect.lock();
        try {
            // A call with no arguments passes an empty array, not null, so the loop runs zero
            // times and returns false; only an explicit null checks whether any task is tracked.
            if (runnables != null) {
                for (IDCMRunnable runnable : runnables) {
                    if (mTaskFutureMap.containsKey(runnable)) {
                        return true;
                    }
                }
                return false;
            } else {
                return !mTaskFutureMap.isEmpty();
            }
        } finally {
            mFutureProtect.unlock();
        }

    }

    /**
     * Both maps hold the same wrappers, but a runnable resubmitted before its old task's
     * afterExecute maps to the new wrapper; removing the old future leaves that entry.
     */
    static class DoubleKeyMap {
        /**
         * Keys are the FutureTask objects returned by submit, compared by identity.
         */
        private final HashMap<Future<?>, FutureWrapper> mFutureMap = new HashMap<Future<?>, FutureWrapper>();
        private final HashMap<IDCMRunnable, FutureWrapper> mRunnableMap = new HashMap<IDCMRunnable, FutureWrapper>();

        void add(FutureWrapper futureWrapper) {
            mFutureMap.put(futureWrapper.mFuture, futureWrapper);
            mRunnableMap.put(futureWrapper.mRunnable, futureWrapper);
        }

        FutureWrapper get(Future<?> future) {
            return mFutureMap.get(future);
        }

        FutureWrapper get(IDCMRunnable runnable) {
            return mRunnableMap.get(runnable);
        }

        FutureWrapper remove(Future<?> future) {
            FutureWrapper key = mFutureMap.remove(future);
            // A newer task of the same runnable keeps its entry.
            if (key != null && mRunnableMap.get(key.mRunnable) == key) {
                mRunnableMap.remove(key.mRunnable);
            }
            return key;
        }

        /**
         * Removes by runnable first and then by that wrapper's own future, so both maps lose the
         * same entry.
         */
        FutureWrapper remove(IDCMRunnable runnable) {
            FutureWrapper key = mRunnableMap.remove(runnable);
            return key != null ? mFutureMap.remove(key.mFuture) : null;
        }

        void clear() {
            mFutureMap.clear();
            mRunnableMap.clear();
        }

        public Collection<FutureWrapper> values() {
            // Backed by the future map, so it also holds wrappers whose runnable entry a newer
            // submission replaced; pause, resume and cancel-all reach those too.
            return mFutureMap.values();
        }

        public boolean containsKey(IDCMRunnable runnable) {
            return mRunnableMap.containsKey(runnable);
        }

        public boolean containsKey(Future<?> future) {
            return mFutureMap.containsKey(future);
        }

        public boolean isEmpty() {
            // Checked on the runnable map, so a wrapper left only in the future map does not count
            // as a running task.
            return mRunnableMap.isEmpty();
        }

    }

    /**
     * Ties a submitted future to its runnable and optional callback; it does not override equals
     * or hashCode, so map lookups on it use identity.
     */
    static class FutureWrapper {
        private final Future<?> mFuture;
        private final IDCMRunnable mRunnable;
        private final IDCMTaskHelper mCallback;
        /**
         * Set by cancel and never cleared; submitNewTask replaces a wrapper once it is set.
         */
        private boolean mbIsCancelled = false;

        public FutureWrapper(Future<?> future, IDCMRunnable runnable, IDCMTaskHelper callback) {
            mFuture = future;
            mRunnable = runnable;
            mCallback = callback;
        }

        void cancel(boolean mayInterruptIfRunning) {
            mbIsCancelled = true;
            mRunnable.finishNow();
        }

        public boolean isDone() {
            return mFuture.isDone();
        }

        public boolean isCancelled() {
            return mbIsCancelled;
        }

        public void onCallback(Throwable t) {
            // A null callback means the task was submitted without a helper, and nothing is
            // called.
            if (mCallback != null) {
                mCallback.afterExecute(mRunnable, t);
            }
        }

        public void resume() {
            mRunnable.resume();
        }

        public void pause() {
            mRunnable.pause();
        }
    }

    /**
     * With an unbounded queue, submissions are rejected once the executor is shut down; the task
     * is not run and no exception reaches the caller.
     */
    private class DCMRejectedExecutionHandler implements RejectedExecutionHandler {
        public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
            Log.w(TAG, "Task ", task.getClass(), " was rejected.");
            if( mListener != null) {
                mListener.onTaskRejected(task);
            }
        }
    }

    /**
     * onTaskRejected receives the task object handed to the executor, onTaskFinished the
     * IDCMRunnable after its tracked run ends.
     */
    public interface TaskExecutionListener {
        void onTaskRejected(Runnable task);

        void onTaskFinished(Runnable runnable);
    }
}
