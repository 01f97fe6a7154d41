package com.meizu.smarthome.manager;

import androidx.lifecycle.DefaultLifecycleObserver;

/**
 * Observer of every lifecycle event (onCreate ... onDestroy with the owner), registered with
 * getLifecycle().addObserver(...) by the control activities.
 */
public interface FullLifecycleObserver extends DefaultLifecycleObserver {
}
