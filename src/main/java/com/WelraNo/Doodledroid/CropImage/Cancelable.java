package com.WelraNo.Doodledroid.CropImage;

import java.util.concurrent.ExecutionException;

/**
 * An operation that runs apart from the caller, whose result of type T is waited for with get or
 * await; requestCancel only asks, and reports whether the request succeeded.
 */
public interface Cancelable<T> {

    /**
     * Requests to cancel the current operation.
     *
     * @return true if the cancellation request is successful, or false otherwise
     */
    boolean requestCancel();

    /**
     * Get the result. If the it is not yet completed then it will wait until it is finished.
     *
     * @return Result depends on transactions implementations
     * @throws InterruptedException If the thread is interrupted
     * @throws ExecutionException   If something went wrong
     */
    T get()
            throws InterruptedException, ExecutionException;

    /**
     * Wait for a transaction to complete.
     *
     * @throws InterruptedException If the thread is interrupted
     */
    void await()
            throws InterruptedException;
}
