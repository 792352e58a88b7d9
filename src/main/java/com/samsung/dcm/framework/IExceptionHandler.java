package com.samsung.dcm.framework;

/**
 * Interface for handling DCM Exceptions.
 */
public interface IExceptionHandler {
    /**
     * Perform any necessary cleanup.
     *
     * @param error The Throwable (i.e., Error or Exception), to handle.
     * @param <T> A Generic type which extends Throwable.
     */
    <T extends Throwable> void onHandleException(T error);
}
