package com.meizu.smarthome.ir.ircode;

/**
 * Transmits a raw infrared pattern at the given carrier frequency.
 */
public interface IInfraredDevice {

    String TAG = "IInfraredDevice";

    /**
     * 发送红外信号
     * @param freq
     * @param data
     */
    public void sendIr(int freq, int []data);
}
