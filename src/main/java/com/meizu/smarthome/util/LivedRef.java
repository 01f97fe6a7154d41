/*
 * Holds an owner object weakly and hands out RxJava action callbacks that run only while that
 * owner is still usable, so async results neither keep it alive nor reach it after teardown. get()
 * treats the owner as gone once it is collected, clear() was called, an Activity is finishing or
 * destroyed, or a Fragment is detached or its host Activity is gone. Each wrapper holds its
 * RefAction only weakly, so the strong list here keeps it alive; one-shot wrappers drop it from
 * that list when first called, and clear() drops them all.
 */
package com.meizu.smarthome.util;

import android.app.Activity;
import android.app.Fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.functions.Action1;
import rx.functions.Action2;
import rx.functions.Action3;

/**
 * wrap a weak ref object
 */
public final class LivedRef<O> {
    private final WeakReference<O> mRef;
    /**
     * Once set by clear() it is never reset, so get() returns null for good.
     */
    private final AtomicBoolean mCleared = new AtomicBoolean(false);

    /**
     * Accessed only inside synchronized blocks on itself, since wrappers can be called from
     * whichever thread the observable delivers on.
     */
    private final List<RefActionBase<O>> mActionList = new ArrayList<>();

    public LivedRef(O ref) {
        mRef = new WeakReference<>(ref);
    }

    private void removeAction(RefActionBase<O> refAction) {
        synchronized (mActionList) {
            mActionList.remove(refAction);
        }
    }

    /**
     * Actions already handed out become no-ops, since get() now returns null and their targets may
     * be collected.
     */
    public void clear() {
        mCleared.set(true);
        synchronized (mActionList) {
            mActionList.clear();
        }
    }

    public <T> Action1<T> createOneshotAction1(@NonNull final RefAction1<O, T> action) {
        synchronized (mActionList) {
            mActionList.add(action);
        }
        return new Action1Wrapper<>(this, action, false);
    }

    /**
     * Two- and three-argument wrappers are always one-shot; there is no repeat variant.
     */
    public <T1, T2> Action2<T1, T2> createOneshotAction2(@NonNull final RefAction2<O, T1, T2> action) {
        synchronized (mActionList) {
            mActionList.add(action);
        }
        return new Action2Wrapper<>(this, action);
    }

    public <T1, T2, T3> Action3<T1, T2, T3> createOneshotAction3(@NonNull final RefAction3<O, T1, T2, T3> action) {
        synchronized (mActionList) {
            mActionList.add(action);
        }
        return new Action3Wrapper<>(this, action);
    }

    /**
     * The action stays registered after each call, so it lives until clear() or until this
     * LivedRef itself becomes unreachable.
     */
    public <T> Action1<T> createRepeatAction1(@NonNull final RefAction1<O, T> action) {
        synchronized (mActionList) {
            mActionList.add(action);
        }
        return new Action1Wrapper<>(this, action, true);
    }

    @Nullable
    public O get() {
        O ref = mRef.get();
        if (!mCleared.get() && ref != null) {
            // For Activities, finishing counts as gone as well as destroyed, so callbacks arriving
            // during finish() are skipped.
            if (ref instanceof Activity) {
                Activity activity = (Activity) ref;
                return (activity.isDestroyed() || activity.isFinishing()) ? null : ref;
            } else if (ref instanceof Fragment) {
                Fragment fragment = (Fragment) ref;
                // A detached Fragment is treated as gone even if its Activity is alive.
                if (!fragment.isAdded()) {
                    return null;
                }
                Activity activity = fragment.getActivity();
                return ((activity == null || activity.isDestroyed() || activity.isFinishing())) ? null : ref;
            } else if (ref instanceof androidx.fragment.app.Fragment) {
                androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) ref;
                if (!fragment.isAdded()) {
                    return null;
                }
                Activity activity = fragment.getActivity();
                return ((activity == null || activity.isDestroyed() || activity.isFinishing())) ? null : ref;
            } else {
                return ref;
            }
        } else {
            return null;
        }
    }

    public interface RefAction1<O, T> extends RefActionBase<O> {
        void call(O ref, T t1);
    }

    public interface RefAction2<O, T1, T2> extends RefActionBase<O> {
        void call(O ref, T1 t1, T2 t2);
    }

    public interface RefAction3<O, T1, T2, T3> extends RefActionBase<O> {
        void call(O ref, T1 t1, T2 t2, T3 t3);
    }

    private interface RefActionBase<O> {
    }

    private static class Action1Wrapper<O, T> implements Action1<T> {
        private final LivedRef<O> ref;
        private final WeakReference<RefAction1<O, T>> action;
        private final boolean repeat;

        Action1Wrapper(LivedRef<O> ref, RefAction1<O, T> action, boolean repeat) {
            this.ref = ref;
            this.action = new WeakReference<>(action);
            this.repeat = repeat;
        }

        @Override
        public void call(T t) {
            final RefAction1<O, T> action = this.action.get();
            // A one-shot action is unregistered before the owner check, so it is dropped even when
            // the owner is already gone and the call is skipped.
            if (action != null && !this.repeat) {
                this.ref.removeAction(action);
            }
            final O o = this.ref.get();
            // The action may have been collected after clear() removed its strong reference; both
            // must be present to call.
            if (o != null && action != null) {
                action.call(o, t);
            }
        }
    }

    private static class Action2Wrapper<O, T1, T2> implements Action2<T1, T2> {
        private final LivedRef<O> ref;
        private final WeakReference<RefAction2<O, T1, T2>> action;

        Action2Wrapper(LivedRef<O> ref, RefAction2<O, T1, T2> action) {
            this.ref = ref;
            this.action = new WeakReference<>(action);
        }

        @Override
        public void call(T1 t1, T2 t2) {
            final RefAction2<O, T1, T2> action = this.action.get();
            if (action != null) {
                this.ref.removeAction(action);
            }
            final O o = this.ref.get();
            if (o != null && action != null) {
                action.call(o, t1, t2);
            }
        }
    }

    private static class Action3Wrapper<O, T1, T2, T3> implements Action3<T1, T2, T3> {
        private final LivedRef<O> ref;
        private final WeakReference<RefAction3<O, T1, T2, T3>> action;

        Action3Wrapper(LivedRef<O> ref, RefAction3<O, T1, T2, T3> action) {
            this.ref = ref;
            this.action = new WeakReference<>(action);
        }

        @Override
        public void call(T1 t1, T2 t2, T3 t3) {
            final RefAction3<O, T1, T2, T3> action = this.action.get();
            if (action != null) {
                this.ref.removeAction(action);
            }
            final O o = this.ref.get();
            if (o != null && action != null) {
                action.call(o, t1, t2, t3);
            }
        }
    }
}
