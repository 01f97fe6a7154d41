/*
 * Shared scheduled thread pools for the whole process: two with eight core threads, one
 * single-threaded, and one with twelve for IO. They are created when the class loads, and this
 * class never shuts them down.
 */
package com.meizu.mlink.sdk.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MExecutors {
    public static final ScheduledExecutorService DISPATCHER_THREAD_EXEC = Executors.newScheduledThreadPool(8);
    public static final ScheduledExecutorService SENDER_THREAD_EXEC = Executors.newScheduledThreadPool(8);
    public static final ScheduledExecutorService FINDER = Executors.newSingleThreadScheduledExecutor();

    public static final ScheduledExecutorService IO = Executors.newScheduledThreadPool(12);
}
