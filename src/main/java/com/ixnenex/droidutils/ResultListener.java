/*
 * Callback pair for asynchronous work: onResult on success, onError with the failure.
 */
package com.ixnenex.droidutils;

public interface ResultListener<TResult> {
    void onResult(TResult result);

    void onError(Throwable error);
}
