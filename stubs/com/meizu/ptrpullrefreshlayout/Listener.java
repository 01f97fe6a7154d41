// Stand-in for part of the Flyme pull-to-refresh library (com.meizu.ptrpullrefreshlayout), a vendor
// library that no registry serves: its listener types.
package com.meizu.ptrpullrefreshlayout;

public final class Listener {

    private Listener() {
    }

    /** Called when a pull was released far enough: the owner loads its data, then calls stopRefresh(). */
    public interface OnPullRefreshListener {
        void startGetData();
    }
}
