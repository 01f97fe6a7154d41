package com.meizu.mlink.transport;

/**
 * The interface Errorcode.
 */
public interface TransportLayerErrorCode {

    /**
     * The constant TL_ERR_NO_ERROR.
     */
    int TL_ERR_NO_ERROR = 0;

    /**
     * The constant TL_ERR_ROLE_MISSMATCH.
     */
    int TL_ERR_ROLE_MISSMATCH = -10001;


    /**
     * The constant TL_ERR_CREATE_CONNECTION.
     */
    int TL_ERR_CREATE_CONNECTION = -10002;

    /**
     * The constant TL_ERR_WRITE_TO_A_UNREGISTERED_APP.
     */
    int TL_ERR_WRITE_TO_A_UNREGISTERED_APP = -10003;

    /**
     * The constant TL_ERR_WRITE_BUFFER_OVERFLOW.
     */
    int TL_ERR_WRITE_BUFFER_OVERFLOW = -10004;

    /**
     * The constant TL_ERR_WRITE_DATA_EMPTY.
     */
    int TL_ERR_WRITE_DATA_EMPTY = -10005;

    /**
     * The constant TL_ERR_WRITE_DATA_TOO_LARGE.
     */
    int TL_ERR_WRITE_DATA_TOO_LARGE = -10006;

    /**
     * The constant TL_ERR_READ_FRAME_FORMAT_EXCEPTION.
     */
    int TL_ERR_READ_FRAME_FORMAT_EXCEPTION = -10007;

    /**
     * The constant TL_ERR_READ_FRAME_DISORDER.
     */
    int TL_ERR_READ_FRAME_DISORDER = -10008;

    /**
     * The constant TL_ERR_READ_FRAME_END_EXCEPTION.
     */
    int TL_ERR_READ_FRAME_END_EXCEPTION = -10009;

    /**
     * The constant TL_ERR_NULL_DEVICE.
     */
    int TL_ERR_NULL_DEVICE = -10009;

    /**
     * The constant TL_ERR_DISCONNECTED.
     */
    int TL_ERR_DISCONNECTED = -10010;

    /**
     * The constant BLE_ERR_WRITE_TIMEOUT.
     */
    int BLE_ERR_WRITE_TIMEOUT = -10011;
}
