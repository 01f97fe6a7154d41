/*
 * Chooses the implementation by SDK level: FunctorApi31Impl for S (API 31) and above,
 * FunctorApi29Impl for Q and R, and FunctorApi23Impl below Q.
 */
package com.alnovia.renderfilter.functor;

import android.os.Build;

public class FunctorFactory {
    public static Functor createFunctor(FunctorCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new FunctorApi31Impl(callback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new FunctorApi29Impl(callback);
        } else {
            return new FunctorApi23Impl(callback);
        }
    }
}
