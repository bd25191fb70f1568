package com.ixnenex.droidutils.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simple wrapper around Executors.newSingleThreadExecutor()
 * Useful to isolate global execution *over App Lifetime* of a block of code
 * without any thread issues.
 */
public final class SingleExecutorService {
    /**
     * Tasks submitted here run one at a time, in submission order, on a single thread.
     */
    public static final ExecutorService Instance = Executors.newSingleThreadExecutor();
    private SingleExecutorService() {}
}
