// Stand-in for the Flyme app-update SDK (com.meizu.update), a vendor library that no registry serves:
// keeps the state listeners of the update component (which, here, never reports a change).
package com.meizu.update.state;

import com.meizu.update.component.StateListener;

import java.util.concurrent.CopyOnWriteArrayList;

public class StateCallbackKeeper {

    private static final CopyOnWriteArrayList<StateListener> sListeners = new CopyOnWriteArrayList<>();

    private StateCallbackKeeper() {
    }

    public static void addStateListener(StateListener listener) {
        if (listener != null) {
            sListeners.addIfAbsent(listener);
        }
    }

    public static void removeStateListener(StateListener listener) {
        sListeners.remove(listener);
    }

}
