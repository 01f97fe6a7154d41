/*
 * Transmits a raw infrared pattern through Android's ConsumerIrManager, and the constant flag is
 * fixed to true so every call takes that path. A missing emitter is only logged. Any exception
 * from the service lookup or from transmit, such as a null service, is caught and logged, so
 * callers never see a failure.
 */
package com.meizu.smarthome.ir.ircode;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import android.util.Log;

public class MzInfraredDevice implements IInfraredDevice {
    private static final boolean USE_SDK_DEVICE_DRIVER = true;

    private Context mContext;

    public MzInfraredDevice(Context context) {
        mContext = context;
    }

    @Override
    public void sendIr(int freq, int[] data) {
        // A null array is logged as length -1 and then handed to transmit unchanged.
        Log.i(IInfraredDevice.TAG, "sendIr..........####......freq = " + freq + " , data.length = " + (data == null ? -1 : data.length));
        if (USE_SDK_DEVICE_DRIVER) {
            try {
                ConsumerIrManager irManager = (ConsumerIrManager) mContext.getSystemService(Context.CONSUMER_IR_SERVICE);
                if (irManager.hasIrEmitter()) {
                    irManager.transmit(freq, data);
                } else {
                    Log.e(IInfraredDevice.TAG, "no ir emitter found!");
                }
            } catch (Exception e) {
                Log.e(IInfraredDevice.TAG, "send ir data failed!");
                e.printStackTrace();
            }
        }
    }
}
