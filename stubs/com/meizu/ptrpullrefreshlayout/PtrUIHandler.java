// Stand-in for part of the Flyme pull-to-refresh library (com.meizu.ptrpullrefreshlayout), a vendor
// library that no registry serves: what a header or other UI hears about the pull (see PtrUIHandlerChain).
package com.meizu.ptrpullrefreshlayout;

import com.meizu.ptrpullrefreshlayout.indicator.PtrIndicator;

public interface PtrUIHandler {

    /** Content is back at the top and the last refresh, if any, is over. */
    void onUIReset(PtrFrameLayout frame);

    /** Content starts to move down from the top. */
    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}
