/*
 * Builds a fixed set of named RxJava schedulers and records each one in SCHEDULER_LIST under an
 * index drawn from sIndex. Threads created here carry that index, which lets a running thread find
 * the scheduler that owns it through getThreadScheduler. Each nested interface creates its
 * scheduler when its GET field is first touched, so the order of first use decides the indexes.
 * isThreadOn compares schedulers by identity. initialize routes RxJava's computation, io and
 * new-thread schedulers, and RxAndroid's main-thread scheduler, to these instances.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Trace;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Scheduler;
import rx.android.plugins.RxAndroidPlugins;
import rx.android.plugins.RxAndroidSchedulersHook;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.schedulers.CachedThreadScheduler;
import rx.internal.schedulers.NewThreadScheduler;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;
import rx.schedulers.Schedulers;

@SuppressLint("LogNotTimber")
public class WorkerScheduler {
    private static final String TAG = "SM_WorkerScheduler";

    /**
     * Only slots 1 to 9 can be filled, because sIndex is incremented before each use; slot 0 stays
     * empty, and the seven schedulers take slots 1 to 7.
     */
    private static final Scheduler[] SCHEDULER_LIST = new Scheduler[10];

    private static final AtomicInteger sIndex = new AtomicInteger(0);

    private static Scheduler androidMainScheduler() {
        // Stored like the others, but getThreadScheduler returns AndroidMain.GET on the main
        // looper before it reads the list.
        final int index = sIndex.incrementAndGet();
        Scheduler scheduler = AndroidSchedulers.from(Looper.getMainLooper());
        SCHEDULER_LIST[index] = scheduler;
        return scheduler;
    }

    public interface IO {
        /**
         * A pool of reusable worker threads from RxJava's cached-thread scheduler, all at the
         * default priority 5.
         */
        Scheduler GET = newScheduledScheduler("va_io", 5);
    }

    /**
     * while on io single thread
     */
    public interface IOSingle {
        /**
         * Backed by one thread with an unbounded queue, so tasks run one at a time in submission
         * order.
         */
        Scheduler GET = newSingleScheduler("va_io_single", 5);
    }

    public interface Single {
        Scheduler GET = newSingleScheduler("va_single", 5);
    }

    public interface SingleQuick {
        /**
         * Also one thread, but priority 9 maps to nice value -16 when the thread starts.
         */
        Scheduler GET = newSingleScheduler("va_single_quick", 9);
    }

    public interface NewThread {
        Scheduler GET = newNewThreadScheduler("va_new", 5);
    }

    public interface AndroidMain {
        Scheduler GET = androidMainScheduler();
    }

    public interface LooperThread {
        /**
         * Backed by a HandlerThread's looper; its thread skips the priority handling of
         * PriorityThread.
         */
        Scheduler GET = newLooperScheduler("va_looper");
    }

    public static Scheduler getThreadScheduler() {
        Thread thread = Thread.currentThread();
        // The main thread is checked first because it is not an IndexedThread. Other threads
        // created here map back through their index, and any other thread gets null.
        boolean isOnAndroidMain = Looper.myLooper() == Looper.getMainLooper();
        if (isOnAndroidMain) {
            return AndroidMain.GET;
        } else if (thread instanceof IndexedThread) {
            int index = ((IndexedThread) thread).getIndex();
            if (index >= 0 && index < SCHEDULER_LIST.length) {
                return SCHEDULER_LIST[index];
            }
        }
        return null;
    }

    public static void initialize() {
        try {
            // Sends both RxJava's computation and io schedulers to IO.GET. If a hook is already
            // registered, registration throws and the error is only logged.
            RxJavaPlugins.getInstance()
                    .registerSchedulersHook(
                            new RxJavaSchedulersHook() {
                                @Override
                                public Scheduler getComputationScheduler() {
                                    return IO.GET;
                                }

                                @Override
                                public Scheduler getIOScheduler() {
                                    return IO.GET;
                                }

                                @Override
                                public Scheduler getNewThreadScheduler() {
                                    return NewThread.GET;
                                }
                            });
        } catch (Exception e) {
            Log.e(TAG, "RxJavaPlugins.registerSchedulersHook error: ", e);
        }

        try {
            RxAndroidPlugins.getInstance()
                    .registerSchedulersHook(
                            new RxAndroidSchedulersHook() {
                                @Override
                                public Scheduler getMainThreadScheduler() {
                                    return AndroidMain.GET;
                                }
                            });
        } catch (Exception e) {
            Log.e(TAG, "RxAndroidPlugins.registerSchedulersHook error: ", e);
        }
    }

    public static boolean isThreadOn(Scheduler scheduler) {
        // Compares by identity, so a different scheduler instance gives false; a null scheduler
        // always gives false.
        return scheduler != null && scheduler == getThreadScheduler();
    }

    private static Scheduler newLooperScheduler(String name) {
        final int index = sIndex.incrementAndGet();
        LooperHandlerThread thread = new LooperHandlerThread(name, index);
        // Started before getLooper, which waits until the new thread has prepared its looper.
        thread.start();
        Scheduler scheduler = AndroidSchedulers.from(thread.getLooper());
        SCHEDULER_LIST[index] = scheduler;
        return scheduler;
    }

    private static Scheduler newNewThreadScheduler(String name, int priority) {
        final int index = sIndex.incrementAndGet();
        NewThreadScheduler scheduler =
                new NewThreadScheduler(new NamedThreadFactory(name, index, priority));
        SCHEDULER_LIST[index] = scheduler;
        return scheduler;
    }

    private static Scheduler newScheduledScheduler(String name, int priority) {
        // The index is taken when the interface initializes, so the slot this scheduler gets
        // depends on first-use order.
        final int index = sIndex.incrementAndGet();
        CachedThreadScheduler scheduler =
                new CachedThreadScheduler(new NamedThreadFactory(name, index, priority));
        SCHEDULER_LIST[index] = scheduler;
        return scheduler;
    }

    private static Scheduler newSingleScheduler(String name, int priority) {
        final int index = sIndex.incrementAndGet();
        Scheduler scheduler =
                Schedulers.from(
                        new ThreadPoolExecutor(
                                1,
                                1,
                                0,
                                TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<>(),
                                new NamedThreadFactory(name, index, priority)));
        SCHEDULER_LIST[index] = scheduler;
        return scheduler;
    }

    private interface IndexedThread {
        int getIndex();
    }

    private static class PriorityThread extends Thread implements IndexedThread {
        private final int index;
        private final int priority;
        /**
         * Keeps the priority from being set twice if run is entered again.
         */
        private boolean priorityApplied;

        PriorityThread(
                ThreadGroup group, Runnable target, String name, long stackSize, int index, int priority) {
            super(group, target, name, stackSize);
            this.index = index;
            this.priority = priority;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public void run() {
            // Wraps the whole task in a trace section named after the thread.
            Trace.beginSection(getName());
            if (!priorityApplied) {
                priorityApplied = true;
                // Priority 5 keeps the default nice value. Otherwise 9 becomes 20 - 36 = -16 and 1
                // becomes 16. This is applied inside run because setThreadPriority(int) changes
                // the calling thread.
                if (priority != 5) {
                    // Map the Java priority (1-10) onto a Linux nice value.
                    android.os.Process.setThreadPriority(20 - priority * 4);
                }
            }
            super.run();
            Trace.endSection();
        }
    }

    private static class LooperHandlerThread extends HandlerThread implements IndexedThread {
        private final int index;

        LooperHandlerThread(String name, int index) {
            super(name);
            this.index = index;
        }

        @Override
        public int getIndex() {
            return index;
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        private final ThreadGroup threadGroup;
        /**
         * Numbers threads per factory starting at 1, so names read "va_io-1", "va_io-2" and so on.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final int poolId;
        private final int priority;

        NamedThreadFactory(String threadPoolName, int index, int priority) {
            SecurityManager sm = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the thread constructing the factory.
            threadGroup = sm != null ? sm.getThreadGroup() : Thread.currentThread().getThreadGroup();
            this.namePrefix = threadPoolName + "-";
            // The scheduler's slot index; every thread gets it so getThreadScheduler can find the
            // owning scheduler.
            this.poolId = index;
            this.priority = priority;
        }

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            // A stack size of 0 leaves the platform default.
            Thread t =
                    new PriorityThread(
                            threadGroup, runnable, namePrefix + threadNumber.getAndIncrement(), 0, poolId, priority);
            // Sets the Java priority as well as the nice value applied later in run; with priority
            // 5 the thread keeps the priority inherited from its creator.
            if (priority != 5) {
                t.setPriority(priority);
            }
            // Daemon threads do not keep the JVM from exiting.
            t.setDaemon(true);
            return t;
        }
    }
}
