/*
 * Base class for functors before Android 12, with native long handles. The constructor registers
 * the functor with RenderFilter. callInvokeFunctor reflectively calls invokeFunctor without
 * waiting: on ThreadedRenderer below Q, and on HardwareRenderer for Q and R. finalize unregisters
 * the functor, parks it in sDeferGcFunctor, asks the renderer to invoke it, and destroys the
 * native functor three seconds later on the main thread. Concrete subclasses still supply the
 * reflective draw method.
 */
package com.alnovia.renderfilter.functor;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.alnovia.renderfilter.RenderFilter;
import com.alnovia.renderfilter.annotation.Keep;
import com.alnovia.renderfilter.exception.RenderFilterException;
import com.alnovia.renderfilter.utils.ReflectUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 通过{@link Functor}来获取webview的上屏纹理, 然后修改覆写下屏到canvas
 */
@SuppressWarnings({"JavaJniMissingFunction", "RedundantSuppression"})
public abstract class FunctorImpl extends Functor {
    @Keep
    private native long native_create_functor(WeakReference<Functor> weakThis);

    @Keep
    private native void native_destroy_functor(long functor);

    /**
     * 创建Functor对象, 用于拦截webview的GL纹理, Functor在gc的时候会自动销毁
     *
     * @param callback 收到webview绘制时的回调, 在gl线程调用
     */
    public FunctorImpl(FunctorCallback callback) {
        super(callback);
        // Runs only after super succeeded, so only valid functors are registered.
        RenderFilter.getInstance().registerFunctor(this);
    }

    /**
     * 通过反射调用系统的invokeFunctor
     */
    @SuppressLint("ObsoleteSdkInt")
    public void callInvokeFunctor() {
        if (sInvokeFunctorMethod == null) {
            try {
                // From S upward neither branch assigns the method, so it stays null, the lookup
                // repeats on each call, and the else branch logs an error.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    sInvokeFunctorMethod = ReflectUtils.from("android.view.ThreadedRenderer")
                            .method("invokeFunctor", long.class, boolean.class).method();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    sInvokeFunctorMethod = ReflectUtils.from("android.graphics.HardwareRenderer")
                            .method("invokeFunctor", long.class, boolean.class).method();
                }
            } catch (Exception e) {
                throw new RenderFilterException("createInvokeFunctorMethod failed", e);
            }
        }
        if (!isValid()) {
            return;
        }
        if (sInvokeFunctorMethod != null) {
            try {
                // false means the renderer is not asked to wait for completion; mNativePtr is
                // unboxed to long.
                sInvokeFunctorMethod.invoke(null, mNativePtr, false);
            } catch (Exception e) {
                throw new RenderFilterException("invokeFunctor failed", e);
            }
        } else {
            Log.e("RenderFilter", "sInvokeFunctorMethod is null");
        }
    }

    @Override
    protected Long createFunctor() {
        return native_create_functor(new WeakReference<>(this));
    }

    @Override
    protected void destroyFunctor() {
        native_destroy_functor(mNativePtr);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (isValid()) {
                // The functor is unregistered first, then parked so that native callbacks can
                // still resolve it.
                RenderFilter.getInstance().removeFunctor(this);
                synchronized (Functor.class) {
                    sDeferGcFunctor.put(mNativePtr, this);
                }
                // The renderer is invoked while the handle is still valid, before the delayed
                // destroy.
                callInvokeFunctor();
                // Unlike the Android 12 path, the destroy itself is deferred by 3000 ms; nulling
                // the pointer afterwards makes isValid false.
                sMainHandler.postDelayed(() -> {
                    synchronized (Functor.class) {
                        Long key = null;
                        for (Map.Entry<Long, Functor> entry : sDeferGcFunctor.entrySet()) {
                            if (entry.getValue() == this) {
                                entry.getValue().destroyFunctor();
                                entry.getValue().mNativePtr = null;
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

    // Cached across all instances; a null value triggers a fresh lookup on the next call.
    private static Method sInvokeFunctorMethod;
}
