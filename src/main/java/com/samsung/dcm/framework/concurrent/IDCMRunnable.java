/*
 * A task that DCMThreadPoolExecutor can stop, reset for rerun, pause and resume.
 */
package com.samsung.dcm.framework.concurrent;

public interface IDCMRunnable extends Runnable {

    public void finishNow();

    public boolean isFinishedNow();

    public void reset();

    public void pause();

    public void resume();
}
