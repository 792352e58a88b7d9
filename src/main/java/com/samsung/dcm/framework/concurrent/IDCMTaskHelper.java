/*
 * Per-task callback that DCMThreadPoolExecutor invokes after each tracked run finishes.
 */
package com.samsung.dcm.framework.concurrent;

public interface IDCMTaskHelper {

    public void afterExecute(IDCMRunnable r, Throwable t);
}
