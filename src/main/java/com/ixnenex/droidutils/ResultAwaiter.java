/*
 * Lets one thread block until another delivers a single result or exception, through a one-shot
 * latch. The producer calls setResult or setException; awaitResult returns the value or rethrows
 * the exception. It waits up to timeoutSeconds (60 by default), or without limit when that is
 * Integer.MAX_VALUE.
 */
package com.ixnenex.droidutils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ResultAwaiter<T> {

    private int timeoutSeconds = 60;

    /**
     * Count of one: the first setter call releases all waiters, and later calls cannot re-arm it.
     */
    private CountDownLatch mLatch = new CountDownLatch(1);

    private T mResult;

    private Exception mException;

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public T awaitResult() throws Exception {
        if (timeoutSeconds != Integer.MAX_VALUE) {
            if (!mLatch.await(timeoutSeconds, TimeUnit.SECONDS)) {
                throw new TimeoutException("timeout awaiting result");
            }
        } else {
            mLatch.await();
        }
        // The exception is checked first, so if both setters were called, the exception wins.
        if (mException != null) {
            throw mException;
        }
        return mResult;
    }

    public void setResult(T result) {
        mResult = result;
        mLatch.countDown();
    }

    public void setException(Exception e) {
        mException = e;
        mLatch.countDown();
    }
}
