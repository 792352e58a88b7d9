package com.samsung.dcm.framework.extractormanager.task;

import android.os.ConditionVariable;
import android.os.Process;

import com.samsung.commons.Log;
import com.samsung.dcm.framework.concurrent.IDCMRunnable;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the parent class of all DCM IDCMRunnable implementations. The aim of
 * this class is to provide fault isolation between different DCM tasks. Each
 * DCMTask runs inside a try-catch block to insure that uncaught exceptions
 * don't propagate to the worker thread executing it.
 * <p>
 * Fires configured {@link ITaskStatusListener}'s when the task finishes or aborts.
 * <p>
 * Note: Out-Of-Memory errors are caught separately, logged and handed to
 * SystemUtils.handlerOOM().
 */
public abstract class DCMTask implements IDCMRunnable {

    // This means DCM tasks will run at a lower priority than default threads.
    public static final int TASK_PRIORITY = 10;
    /**
     * Android thread priorities grow weaker as the number rises: 10 is background, 12 synchro, 15
     * heavy. beforeInternalRun applies only TASK_PRIORITY, so subclasses must override it to use
     * the others.
     */
    public static final int HEAVY_TASK_PRIORITY = TASK_PRIORITY + 5;
    public static final int SYNCHRO_TASK_PRIORITY = TASK_PRIORITY + 2;

    protected String TAG = null;
    private int mStartId = -1;
    private List<ITaskStatusListener> mListeners;
    /**
     * It starts open, so maybePause does not block until pause is called.
     */
    private final ConditionVariable mPauseVariable = new ConditionVariable(true);
    private volatile boolean mFinishNow = false, mIsDone=false;

    public DCMTask() {
        TAG = this.getClass().getSimpleName();
        Log.d(TAG, "Spawning a TASK");
    }

    protected abstract void internalRun() throws Exception;

    protected void beforeInternalRun() {
        Process.setThreadPriority(TASK_PRIORITY);
    }

    protected void afterInternalRun() {
    }

    /**
     * Listeners get onFinished only when before, internal and after all complete. An Exception or
     * OOM fires onAborted. Other errors propagate with no callback. mIsDone is set in every case.
     */
    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        Log.d(TAG, "run starting ");

        try {
            beforeInternalRun();
            internalRun();
            afterInternalRun();
            fireCallbacks(null);
        } catch (OutOfMemoryError oom) {
            Log.throwable(TAG, "OOM", oom); // always log crucial info for debug
            fireCallbacks(oom);
            // Listeners are told of the OOM before handlerOOM runs.
            SystemUtils.handlerOOM();
            return;
        } catch (Exception e) {
            Log.throwable(TAG, "Unhandled exception", e);
            fireCallbacks(e);
            return;
        } finally {
            mIsDone = true;
            long end = System.currentTimeMillis() - start;
            Log.d(TAG, "[DCM_Performance] ran for : [", end, "]ms");
        }
    }

    /**
     * This value is what listeners receive. It stays -1 if never set.
     */
    public final void setStartId(int startId) {
        this.mStartId = startId;
    }

    public final void addListener(ITaskStatusListener l) {
        if (mListeners == null) {
            mListeners = new ArrayList<ITaskStatusListener>();
        }
        mListeners.add(l);
    }

    public void clearListeners() {
        if (mListeners != null) {
            mListeners.clear();
        }
    }

    /**
     * Subclasses call this at points where they may stop. It blocks while paused. finishNow
     * reopens it, so the task then wakes and should check isFinishedNow.
     */
    protected void maybePause() {
        mPauseVariable.block();
    }

    @Override
    public final void pause() {
        Log.d(TAG, "task paused");
        mPauseVariable.close();
    }

    @Override
    public final void resume() {
        Log.d(TAG, "task resumed");
        mPauseVariable.open();
    }

    @Override
    public void finishNow() {
        Log.d(TAG, "Request to finishNow");
        mFinishNow = true;
        mPauseVariable.open(); // unclog potential waiter
    }

    private void fireCallbacks(Throwable t) {
        Log.d(TAG, "Firing callbacks with startId=", mStartId, " and exception=", t);

        if (mListeners != null) {
            if (null == t) {
                for (ITaskStatusListener element : mListeners) {
                    // Null listeners may be added and are skipped here.
                    if (element != null) {
                        element.onFinished(mStartId);
                    }
                }
            } else {
                for (ITaskStatusListener element : mListeners) {
                    if (element != null) {
                        element.onAborted(mStartId, t);
                    }
                }
            }
        }
    }

    @Override
    public final boolean isFinishedNow() {
        return mFinishNow;
    }

    public final boolean isDone() {
        return mIsDone;
    }

    /**
     * Clears the finish request and unpauses. mIsDone and the listeners are left as they are.
     */
    @Override
    public void reset() {
        mFinishNow = false;
        mPauseVariable.open();
    }
}
