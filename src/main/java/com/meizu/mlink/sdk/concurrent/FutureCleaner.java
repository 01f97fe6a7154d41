/*
 * Keeps a list of futures that are still pending so that clear can cancel them all at once; each
 * future takes itself off the list when it completes.
 */
package com.meizu.mlink.sdk.concurrent;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

public class FutureCleaner {

    private final List<Future<?>> cleaner = new CopyOnWriteArrayList<>();

    public void autoDispose(CompletableFuture<?> future) {
        future.whenComplete(new BiConsumer<Object, Object>() {
            @Override
            public void accept(Object o, Object o2) {
                cleaner.remove(future);
            }
        });

        // If the future has already completed, the callback above has already run, so the future
        // stays on the list until clear.
        cleaner.add(future);
    }

    public void clear() {
        for (Future<?> future : cleaner) {
            if (future != null && !future.isCancelled()) {
                // Cancelling completes the future, which fires its removal callback; this is
                // harmless here because CopyOnWriteArrayList iterates over a snapshot.
                future.cancel(false);
            }
        }

        cleaner.clear();
    }
}
