package com.meizu.mlink.transport;

/**
 * The type Transfer Upload state.
 */
public class TransferUploadState extends TransferState {

    /**
     * Instantiates a new Upload state.
     *
     * @param isDataOn the is data on
     */
    public TransferUploadState(boolean isDataOn) {
        // LinkLayer sends this with true each time onRead receives a frame.
        super(isDataOn);
    }
}
