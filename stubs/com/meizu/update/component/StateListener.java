// Stand-in for the Flyme app-update SDK (com.meizu.update), a vendor library that no registry serves:
// hears the update component's state and download progress (see state.StateCallbackKeeper).
package com.meizu.update.component;

public interface StateListener {

    void onStateChanged(int state, boolean execByDisplay);

    /** Download progress, 0..100. */
    void onPorgressChanged(int progress);
}
