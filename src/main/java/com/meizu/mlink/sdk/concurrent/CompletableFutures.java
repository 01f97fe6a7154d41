/*
 * Returns a CompletableFuture that completes exceptionally with the given exception, because the
 * default async executor runs a supplier that does nothing but throw it.
 */
package com.meizu.mlink.sdk.concurrent;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

public class CompletableFutures {

    public static <T> CompletableFuture<T> exception(CompletionException exception) {
        return CompletableFuture.supplyAsync(new Supplier<T>() {
            @Override
            public T get() {
                throw exception;
            }
        });
    }
}
