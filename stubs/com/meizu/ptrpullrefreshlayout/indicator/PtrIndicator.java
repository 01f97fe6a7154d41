// Stand-in for part of the Flyme pull-to-refresh library (com.meizu.ptrpullrefreshlayout), a vendor
// library that no registry serves: the pull's position (how far the content is moved down) and the
// offset at which a release starts a refresh.
package com.meizu.ptrpullrefreshlayout.indicator;

public class PtrIndicator {

    public static final int POS_START = 0;

    private int mCurrentPos = POS_START;
    private int mLastPos = POS_START;
    private int mOffsetToRefresh = 200;
    private float mResistance = 2f;
    private float mLastMoveY;
    private boolean mUnderTouch;

    public void onPressDown(float y) {
        mUnderTouch = true;
        mLastMoveY = y;
    }

    /** The position change a finger move to y asks for, after resistance. */
    public float onMove(float y) {
        float offset = (y - mLastMoveY) / mResistance;
        mLastMoveY = y;
        return offset;
    }

    public void onRelease() {
        mUnderTouch = false;
    }

    public boolean isUnderTouch() {
        return mUnderTouch;
    }

    public void setCurrentPos(int pos) {
        mLastPos = mCurrentPos;
        mCurrentPos = pos;
    }

    public int getCurrentPosY() {
        return mCurrentPos;
    }

    public int getLastPosY() {
        return mLastPos;
    }

    public void setOffsetToRefresh(int offset) {
        mOffsetToRefresh = offset;
    }

    public int getOffsetToRefresh() {
        return mOffsetToRefresh;
    }

    public void setResistance(float resistance) {
        mResistance = resistance;
    }

    public boolean isInStartPosition() {
        return mCurrentPos == POS_START;
    }

    public boolean hasLeftStartPosition() {
        return mCurrentPos > POS_START;
    }

    public boolean isOverOffsetToRefresh() {
        return mCurrentPos >= mOffsetToRefresh;
    }
}
