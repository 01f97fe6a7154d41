package com.meizu.mlink.transport;

/**
 * The type Transfer download state.
 */
public class TransferDownloadState extends TransferState {

    /**
     * Instantiates a new Transfer download state.
     *
     * @param isDataOn the is data on
     */
    public TransferDownloadState(boolean isDataOn) {
        // LinkLayer sends this with true just before writing a package's frames.
        super(isDataOn);
    }
}
