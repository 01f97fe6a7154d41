/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. The functor for Android 6 to 9, chosen by FunctorFactory: the
 * native functor comes from FunctorImpl, and drawing goes through the hidden
 * android.view.DisplayListCanvas.callDrawGLFunction2(long) of that platform, found by reflection. Without the library's
 * native part nothing is drawn.
 */
package com.alnovia.renderfilter.functor;

import android.graphics.Canvas;

import com.alnovia.renderfilter.utils.ReflectUtils;

import java.lang.reflect.Method;

public class FunctorApi23Impl extends FunctorImpl {
    public FunctorApi23Impl(FunctorCallback callback) {
        super(callback);
    }

    @Override
    protected Method createCallDrawFunctorMethod() throws Exception {
        return ReflectUtils.from("android.view.DisplayListCanvas").method("callDrawGLFunction2", long.class).method();
    }

    @Override
    protected void invokeCallDrawFunctor(Method callDrawFunctor, Canvas canvas) throws Exception {
        callDrawFunctor.invoke(canvas, mNativePtr.longValue());
    }
}
