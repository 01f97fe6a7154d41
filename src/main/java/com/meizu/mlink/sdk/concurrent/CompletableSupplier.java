/*
 * A one-shot result holder that blocks a caller until another thread supplies a value or an error.
 * The producer calls complete or error. The consumer calls get, which runs the registered start
 * actions, waits on a single-count latch up to the timeout (20 seconds by default), then runs the
 * stop actions and either returns the value or throws. If the wait ends with neither a value nor
 * an error, the optional fallback supplier is tried once before OperationTimeoutException is
 * thrown. Register start actions before calling get, because get runs them only once, at its
 * beginning.
 */
package com.meizu.mlink.sdk.concurrent;

import com.meizu.mlink.exception.EmptyValueException;
import com.meizu.mlink.exception.OperationTimeoutException;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import timber.log.Timber;

public class CompletableSupplier<T> implements Supplier<T> {
    private static final String TAG = "CompletableSupplier";
    /**
     * Milliseconds, so 20 * 1000 is 20 seconds; the no-argument get() uses this unless
     * timeout(long) changes it.
     */
    private static final long DEFAULT_TIMEOUT = 20 * 1000;
    /**
     * The count is one, so the first complete or error releases the waiter and later calls cannot
     * re-arm it; isStopped reads this count.
     */
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    private T value;
    private RuntimeException error;
    private long timeout = DEFAULT_TIMEOUT;
    private Supplier<T> timeoutSupplier;

    /**
     * Each stop action receives the value on success, but null on error and on timeout, even when
     * the fallback supplier produced a value.
     */
    public List<Consumer<T>> stopActions = new LinkedList<>();
    public List<Runnable> startActions = new LinkedList<>();

    public void complete(T v) {
        Timber.tag(TAG).d("complete(value) emitted in CompletableSupplier " + v);
        // A null result is turned into an EmptyValueException error, so get throws at once instead
        // of waiting out the timeout.
        if (v == null) {
            error(new EmptyValueException());
            return;
        }
        value = v;
        countDownLatch.countDown();
    }

    public void error() {
        error(new CompletionException("Unknown Exception", null));
    }

    public void error(RuntimeException e) {
        Timber.tag(TAG).d("error emitted in CompletableSupplier " + e);
        // error(null) still releases the latch but leaves no error, so get takes the timeout path
        // (fallback or OperationTimeoutException) unless a value was set earlier.
        if(e != null){
            error = e;
        }
        countDownLatch.countDown();
    }

    @Override
    public T get() throws RuntimeException {
        return get(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * 触发start,阻塞并等待触发stop，同时通过返回值或者抛异常（error）的方式来返回结果（成功或者失败）
     *
     * @param timeout
     * @param unit
     * @return
     * @throws RuntimeException
     */
    public T get(long timeout, TimeUnit unit) throws RuntimeException {
        //触发所有startActions
        startActions.forEach(new Consumer<Runnable>() {
            @Override
            public void accept(Runnable runnable) {
                runnable.run();
            }
        });
        try {
            // The await result is ignored; whether the call was completed or timed out is decided
            // only from error and value below.
            countDownLatch.await(timeout, unit);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag, then falls through to the same checks, so an
            // interrupted caller with no result gets the timeout path.
            Thread.currentThread().interrupt();
        }
        // An error wins over a value: if both complete and error were called, get throws.
        if (error != null) {
            stopActions.forEach(new Consumer<Consumer<T>>() {
                @Override
                public void accept(Consumer<T> consumer) {
                    consumer.accept(null);
                }
            });

            //需要抛除异常的情况，触发所有stopActions
            throw error;
        }

        // Example: 20 s pass with no call; a fallback returning "x" makes get return "x" after
        // stop actions got null; a fallback returning null, or none, throws
        // OperationTimeoutException.
        if (value == null) {
            if (timeoutSupplier != null) {
                //尝试获取一次默认值
                value = timeoutSupplier.get();
            }
            stopActions.forEach(new Consumer<Consumer<T>>() {
                @Override
                public void accept(Consumer<T> consumer) {
                    consumer.accept(null);
                }
            });

            if (value == null) {
                throw new OperationTimeoutException();
            }
            return value;
        }
        //成功返回值的情况，触发所有stopActions
        stopActions.forEach(new Consumer<Consumer<T>>() {
            @Override
            public void accept(Consumer<T> consumer) {
                consumer.accept(value);
            }
        });
        return value;
    }

    /**
     * True once complete or error has been called, including error(null) and complete(null).
     */
    public boolean isStopped() {
        return countDownLatch.getCount() == 0;
    }


    public CompletableSupplier<T> supplyIfTimeout(Supplier<T> supplier) {
        timeoutSupplier = supplier;
        return this;
    }

    public CompletableSupplier<T> timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public CompletableSupplier<T> whenStart(Runnable runnable) {
        startActions.add(runnable);
        return this;
    }

    public CompletableSupplier<T> whenStop(Consumer<T> consumer) {
        stopActions.add(consumer);
        return this;
    }

}
