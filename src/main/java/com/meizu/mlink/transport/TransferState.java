package com.meizu.mlink.transport;

/**
 * The type Transfer state.
 */
public abstract class TransferState {
    /**
     * Whether data is currently moving in the direction the subclass stands for.
     */
    private boolean mDataOn;

    /**
     * Base for the direction notices handed to the device on each transfer.
     */
    public TransferState(boolean isDataOn) {
        this.setDataOn(isDataOn);
    }

    /**
     * Is data on boolean.
     *
     * @return true data on
     *         false data off
     */
    public boolean isDataOn() {
        return mDataOn;
    }

    /**
     * Sets data state
     * 
     * @param isDataOn the is data on
     */
    public void setDataOn(boolean isDataOn) {
        this.mDataOn = isDataOn;
    }

    @Override
    public String toString() {
        return "TransferState{" +
                "mDataOn=" + mDataOn +
                '}';
    }
}
