/*
 * Intercepts a WebView's GL drawing through a native functor and lets the app draw it into a
 * canvas itself. Static blocks load the native library and initialize the native side. The
 * constructor asks the subclass to create a native handle and wraps the caller's callback in a
 * tracing wrapper. Native code then calls the static onDraw/onInvoke/onSync/onContextDestroyed
 * methods on the render thread with a weak reference, and dispatchEvent resolves that reference to
 * a live object, or to one parked in sDeferGcFunctor while it is being torn down. On the UI
 * thread, callDrawFunctor draws the functor into a canvas through a reflective method supplied by
 * the subclass.
 */
package com.alnovia.renderfilter.functor;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.util.Log;

import com.alnovia.renderfilter.RenderFilter;
import com.alnovia.renderfilter.annotation.Keep;
import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.annotation.UiThread;
import com.alnovia.renderfilter.exception.RenderFilterException;
import com.alnovia.renderfilter.utils.Consumer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * 通过{@link FunctorCallback}来获取webview的上屏纹理, 然后修改覆写下屏到canvas
 */
@SuppressWarnings({"JavaJniMissingFunction", "unused", "JniMissingFunction", "JniMissingFunction", "RedundantSuppression"})
public abstract class Functor {
    static {
        // Static initializers run in textual order, so the library is loaded before native_init
        // below needs it.
        System.loadLibrary("renderfilter");
    }

    // Holds the TracingCallback wrapper, not the object passed to the constructor.
    protected final FunctorCallback mCallback;
    // Handle returned by createFunctor; null or 0 makes isValid false, and subclasses set it to
    // null once the native side is gone.
    protected Long mNativePtr;

    // 引用函数表对象, 持有引用避免gc
    // key: nativePtr
    protected static final HashMap<Long, Functor> sDeferGcFunctor = new HashMap<>();

    // Main-looper handler that subclasses use in finalize to schedule delayed cleanup.
    protected static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    static {
        native_init();
    }

    @Keep
    private static native void native_init();

    /**
     * 创建Functor对象, 用于拦截webview的GL纹理, Functor在gc的时候会自动销毁
     *
     * @param callback 收到webview绘制时的回调, 在gl线程调用
     */
    public Functor(FunctorCallback callback) {
        // The library must be initialized before any native functor is created.
        RenderFilter.getInstance().checkInitState();
        if (callback == null) {
            throw new IllegalArgumentException("callback can't be null");
        }
        // Runs before any subclass constructor body, so subclass implementations can rely only on
        // native calls and this.
        mNativePtr = createFunctor();
        // The trace tags embed the pointer value, so they are built after createFunctor returns.
        mCallback = new TracingCallback(mNativePtr, callback);
        // A null or 0 handle from the subclass is reported as a creation failure.
        if (!isValid()) {
            throw new RenderFilterException("createFunctor failed, mNativePtr=" + mNativePtr);
        }
    }

    /**
     * native回调的分发入口
     *
     * @param functorRef  WeakReference<Functor> java侧对象的弱引用
     * @param nativePtr   原生指针
     * @param eventCaller 回调内容
     */
    private static void dispatchEvent(WeakReference<Functor> functorRef, long nativePtr, Consumer<Functor> eventCaller) {
        // The weak reference is cleared once the Java object becomes unreachable, which can happen
        // while native callbacks are still arriving.
        Functor functor = functorRef == null ? null : functorRef.get();
        if (functor == null) {
            // 找可能延迟维护的对象
            synchronized (Functor.class) {
                // Looks the object up by native pointer under the same lock that finalize uses,
                // which finds functors inside their delayed destruction window.
                functor = sDeferGcFunctor.get(nativePtr);
            }
            if (functor == null) {
                // The new Exception only captures a stack trace for the log; the event is dropped.
                Log.e("RenderFilter", "functor recycled, skip, functor=" + nativePtr, new Exception());
                return;
            }
        }
        // Runs on the calling render thread, outside the class lock.
        eventCaller.accept(functor);
    }

    @Keep
    @RenderThread
    @SuppressWarnings("unused")
    private static void onDraw(WeakReference<Functor> functorRef, DrawGlInfo drawInfo, long nativePtr) {
        dispatchEvent(functorRef, nativePtr, functor -> functor.mCallback.onDraw(drawInfo));
    }

    @Keep
    @RenderThread
    @SuppressWarnings("unused")
    protected static void onInvoke(WeakReference<Functor> functorRef, boolean waitForCompletion, long nativePtr) {
        dispatchEvent(functorRef, nativePtr, functor -> functor.mCallback.onInvoke(waitForCompletion));
    }

    @Keep
    @RenderThread
    @SuppressWarnings("unused")
    private static void onSync(WeakReference<Functor> functorRef, long nativePtr) {
        dispatchEvent(functorRef, nativePtr, functor -> functor.mCallback.onSync());
    }

    @Keep
    @RenderThread
    @SuppressWarnings("unused")
    private static void onContextDestroyed(WeakReference<Functor> functorRef, long nativePtr) {
        dispatchEvent(functorRef, nativePtr, functor -> functor.mCallback.onContextDestroyed());
    }

    // Wraps each callback in a systrace section named after the method and pointer (for example,
    // pointer 12345 gives "RenderFilter-onDraw-12345"), and optionally logs it.
    private static class TracingCallback implements FunctorCallback {
        private final String syncTag;
        private final String drawTag;
        private final String invokeTag;
        private final String contextDestroyedTag;
        private final long nativePtr;
        private final FunctorCallback delegate;

        public TracingCallback(long nativePtr, FunctorCallback delegate) {
            this.nativePtr = nativePtr;
            // The tags are built once here so that no string is concatenated on each frame.
            this.drawTag = "RenderFilter-onDraw-" + nativePtr;
            this.syncTag = "RenderFilter-onSync-" + nativePtr;
            this.invokeTag = "RenderFilter-onInvoke-" + nativePtr;
            this.contextDestroyedTag = "RenderFilter-onContextDestroyed-" + nativePtr;
            this.delegate = delegate;
        }

        private void logCall(String method, String format, Object... args) {
            // Formatting happens only when DEBUG_FUNCTOR is set.
            if (RenderFilter.DEBUG_FUNCTOR) {
                Log.v("RenderFilter", "[" + method + "], " + String.format(format, args));
            }
        }

        @Override
        public void onDraw(DrawGlInfo drawInfo) {
            try {
                Trace.beginSection(drawTag);
                logCall("onDraw", "drawGlInfo=%s, functor=%d", drawInfo, nativePtr);
                delegate.onDraw(drawInfo);
            } finally {
                // endSection sits in finally, so the section is closed even when the delegate
                // throws.
                Trace.endSection();
            }
        }

        @Override
        public void onInvoke(boolean waitForCompletion) {
            try {
                Trace.beginSection(invokeTag);
                logCall("onInvoke", "functor=%d", nativePtr);
                delegate.onInvoke(waitForCompletion);
            } finally {
                Trace.endSection();
            }
        }

        @Override
        public void onSync() {
            try {
                Trace.beginSection(syncTag);
                logCall("onSync", "functor=%d", nativePtr);
                delegate.onSync();
            } finally {
                Trace.endSection();
            }
        }

        @Override
        public void onContextDestroyed() {
            try {
                Trace.beginSection(contextDestroyedTag);
                logCall("onContextDestroyed", "functor=%d", nativePtr);
                delegate.onContextDestroyed();
            } finally {
                Trace.endSection();
            }
        }
    }

    // Cached reflective method shared by all instances, resolved on the first callDrawFunctor
    // call.
    private static Method sCallDrawFunctorMethod;

    /**
     * 只能在ui线程被调用, 将Functor缓存的纹理, 通过canvas下屏
     *
     * @param canvas 要被直接调用的canvas对象
     * @return true if succeed
     */
    @UiThread
    public boolean callDrawFunctor(Canvas canvas) {
        // A failure to resolve the method throws, whereas an invalid functor below only returns
        // false.
        if (sCallDrawFunctorMethod == null) {
            try {
                sCallDrawFunctorMethod = createCallDrawFunctorMethod();
            } catch (Exception e) {
                throw new RenderFilterException("createCallDrawFunctorMethod failed", e);
            }
        }
        // A destroyed or never-created functor draws nothing.
        if (!isValid()) {
            return false;
        }

        try {
            invokeCallDrawFunctor(sCallDrawFunctorMethod, canvas);
        } catch (Exception e) {
            // Reflection or draw failures are logged and reported as false instead of propagating.
            Log.e("RenderFilter", "invokeCallDrawFunctor failed", e);
            return false;
        }
        return true;
    }

    protected boolean isValid() {
        return mNativePtr != null && mNativePtr != 0;
    }

    /**
     * get native ptr of this functor
     */
    public Long getNativePtr() {
        return mNativePtr;
    }

    // The returned Method is invoked with the canvas as its receiver in invokeCallDrawFunctor.
    protected abstract Method createCallDrawFunctorMethod()
            throws Exception;

    // Must return the native handle; null or 0 signals failure to the constructor.
    protected abstract Long createFunctor();

    protected abstract void invokeCallDrawFunctor(Method callDrawFunctor, Canvas canvas)
            throws Exception;

    // Releases the native functor; subclasses call it from their finalize paths.
    protected abstract void destroyFunctor();
}
