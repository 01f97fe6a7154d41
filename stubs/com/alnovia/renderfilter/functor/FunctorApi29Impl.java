/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. The functor for Android 10 to 11, chosen by FunctorFactory: the
 * native functor comes from FunctorImpl, and drawing goes through the hidden
 * android.graphics.RecordingCanvas.callDrawGLFunction2(long) of that platform, found by reflection. Without the library's
 * native part nothing is drawn.
 */
package com.alnovia.renderfilter.functor;

import android.graphics.Canvas;

import com.alnovia.renderfilter.utils.ReflectUtils;

import java.lang.reflect.Method;

public class FunctorApi29Impl extends FunctorImpl {
    public FunctorApi29Impl(FunctorCallback callback) {
        super(callback);
    }

    @Override
    protected Method createCallDrawFunctorMethod() throws Exception {
        return ReflectUtils.from("android.graphics.RecordingCanvas").method("callDrawGLFunction2", long.class).method();
    }

    @Override
    protected void invokeCallDrawFunctor(Method callDrawFunctor, Canvas canvas) throws Exception {
        callDrawFunctor.invoke(canvas, mNativePtr.longValue());
    }
}
