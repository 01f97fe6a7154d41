/*
 * Supplies a BiFunction shaped like a CompletableFuture.handle callback that returns null on any
 * failure and the result otherwise.
 */
package com.meizu.mlink.companion.util;

import java.util.function.BiFunction;

public  class CompletableUtils {
    public static <T> BiFunction<T, Throwable, T> exceptionToNull() {
        return (result, error) -> {
            if (error != null) {
                return null;
            } else {
                return result;
            }
        };

    }
}
