package com.ixnenex.droidutils.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Centralized CachedThreadPool for use throughout the App.
 */
public final class CachedExecutorService {
    /**
     * One pool shared app-wide; idle threads are reused, and new ones are created on demand.
     */
    public static final ExecutorService Instance = Executors.newCachedThreadPool();
    private CachedExecutorService() {}
}
