/*
 * Implements the functor for Android 12 and above. At class load it obtains the draw function
 * table pointer, trying the hidden HardwareRenderer.getDrawFnFunctionTable first and then the
 * WebView provider's DrawFunctor.nativeGetFunctionTable, and passes it to native code. The handle
 * is an int id stored as a Long, and drawing goes through RecordingCanvas.drawWebViewFunctor(int).
 * finalize destroys the native functor at once but keeps the Java object reachable for three
 * seconds, so late render-thread callbacks still resolve.
 */
package com.alnovia.renderfilter.functor;

import android.graphics.Canvas;
import android.graphics.HardwareRenderer;
import android.util.Log;
import android.webkit.WebView;

import com.alnovia.renderfilter.annotation.Keep;
import com.alnovia.renderfilter.utils.ReflectUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 实现Android12及以上的functor相关操作
 */
public class FunctorApi31Impl extends Functor {
    @Keep
    private native int native_create_functor(WeakReference<Functor> weakThis);

    @Keep
    private native void native_destroy_functor(int functor);

    @Keep
    private static native void native_set_function_table(long ptr);

    static {
        // Runs once per process, after Functor's static initializer, because a superclass
        // initializes first.
        long fn = getFunctionTable();
        if (fn != 0) {
            native_set_function_table(fn);
        } else {
            // A zero table is only logged; the class still loads.
            Log.e("RenderFilter", "getDrawFnFunctionTable failed, functionTable=0");
        }
    }

    public FunctorApi31Impl(FunctorCallback callback) {
        super(callback);
    }

    private static long getFunctionTable() {
        try {
            // android S及以上
            long ptr = ReflectUtils.from(HardwareRenderer.class).method("getDrawFnFunctionTable").invoke(null);
            Log.d("RenderFilter", "load function table from HardwareRenderer!");
            return ptr;
        } catch (Throwable throwable) {
            // maybe webview classloader
            try {
                // The WebView provider's class loader may be null, which yields 0.
                ClassLoader classLoader = WebView.getWebViewClassLoader();
                if (classLoader != null) {
                    Log.d("RenderFilter", "load function table from WebView.apk");
                    return ReflectUtils.from(classLoader, "com.android.webview.chromium.DrawFunctor")
                            .method("nativeGetFunctionTable").invoke(null);
                }
            } catch (Throwable ignored) {
            }
            // Reached when both lookups fail or no loader is available.
            return 0;
        }
    }

    @Override
    protected Method createCallDrawFunctorMethod() throws Exception {
        return ReflectUtils.from("android.graphics.RecordingCanvas")
                .method("drawWebViewFunctor", int.class)
                .method();
    }

    @Override
    protected Long createFunctor() {
        // The native id is an int, boxed to Long; a returned 0 fails the isValid check in the
        // constructor.
        return Long.valueOf(native_create_functor(new WeakReference<>(this)));
    }

    @Override
    protected void destroyFunctor() {
        // The handle began as an int, so intValue loses nothing.
        native_destroy_functor(mNativePtr.intValue());
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (isValid()) {
                synchronized (Functor.class) {
                    // The object is parked before destroying, so callbacks fired during or after
                    // destruction still reach it through dispatchEvent.
                    sDeferGcFunctor.put(mNativePtr, this);
                }
                destroyFunctor();
                // After this, isValid is false, so callDrawFunctor returns false.
                mNativePtr = null;
                // After 3000 ms on the main thread the entry is found by identity, because
                // mNativePtr is now null, and removing it drops the last strong reference.
                sMainHandler.postDelayed(() -> {
                    synchronized (Functor.class) {
                        Long key = null;
                        for (Map.Entry<Long, Functor> entry : sDeferGcFunctor.entrySet()) {
                            if (entry.getValue() == this) {
                                key = entry.getKey();
                                break;
                            }
                        }
                        if (key != null) {
                            sDeferGcFunctor.remove(key);
                        }
                    }
                }, 3000L);
            }
        } finally {
            super.finalize();
        }
    }

    @Override
    protected void invokeCallDrawFunctor(Method callDrawFunctor, Canvas canvas) throws Exception {
        // The canvas is the receiver, and the int id is the only argument.
        callDrawFunctor.invoke(canvas, mNativePtr.intValue());
    }
}
