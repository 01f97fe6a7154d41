/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter;

import android.content.Context;

import com.alnovia.renderfilter.functor.Functor;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** The library's entry point: the application context and the live functors. */
public final class RenderFilter {
    /** When set, Utils checks GL errors and framebuffer status after each step. */
    public static final boolean ASSERT_NO_ERRORS = false;
    /** When set, Functor logs each native callback. */
    public static final boolean DEBUG_FUNCTOR = false;

    private static final RenderFilter INSTANCE = new RenderFilter();

    private final Set<Functor> mFunctors = Collections.newSetFromMap(new WeakHashMap<>());
    private Context mAppContext;

    private RenderFilter() {
    }

    public static RenderFilter getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public synchronized Context getAppContext() {
        return mAppContext;
    }

    /** Throws unless init has run. */
    public synchronized void checkInitState() {
        if (mAppContext == null) {
            throw new IllegalStateException("RenderFilter.init(Context) has not been called");
        }
    }

    public synchronized void registerFunctor(Functor functor) {
        mFunctors.add(functor);
    }

    public synchronized void removeFunctor(Functor functor) {
        mFunctors.remove(functor);
    }

    public synchronized int getFunctorCount() {
        return mFunctors.size();
    }
}
