/*
 * Pairs one BLE device over MQTT through MzIot.startPair, using the base class's Wi-Fi name,
 * password and user id. Library states 1 to 5 become progress 10 to 80 with a tip. Pair result 0
 * becomes pair success, and any other result becomes pair failure with that code. register adds
 * the device to the cloud through DeviceManager.addDevice. stop halts pairing and calls clear() on
 * the LivedRef from which the register callback was created.
 */
package com.meizu.smarthome.biz.pair.logic.control;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.pair.logic.common.BasePairController;
import com.meizu.smarthome.biz.pair.logic.common.PairErrCode;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.pair.OnPairListener;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.StringUtil;

/**
 * mqtt配网
 */
public class MqttPairController extends BasePairController {
    private static final String TAG = "SM_MqttPairController";

    /**
     * Wraps this controller; the register callback is created from it as a one-shot action.
     */
    private final LivedRef<MqttPairController> mLivedRef = new LivedRef<>(this);

    private final DeviceConfigBean mConfig;
    private final MzBleDevice mDevice;

    public MqttPairController(DeviceConfigBean config, MzBleDevice device) {
        this.mConfig = config;
        this.mDevice = device;
    }

    @Override
    public void start() {
        // Credentials come from initMqttInfo; if it was not called, nulls are passed to startPair.
        MzIot.startPair(getWifiName(), getWifiPwd(), getFlymeUid(), mDevice, new OnPairListener() {
            @Override
            public void onStateChanged(int state) {
                LogUtil.i(TAG, "onStateChanged: " + state);
                // Unlisted states are ignored. No progress of 100 is sent from here, because
                // completion is signalled only by onPairResult.
                switch (state) {
                    case 1: {
                        onPairStateChange(10, StringUtil.getString(R.string.connecting_device));
                        break;
                    }
                    case 2: {
                        onPairStateChange(20, StringUtil.getString(R.string.txt_device_connected));
                        break;
                    }

                    case 3: {
                        onPairStateChange(40, StringUtil.getString(R.string.txt_wifi_connecting));
                        break;
                    }
                    case 4: {
                        onPairStateChange(60, StringUtil.getString(R.string.txt_device_syncing));
                        break;
                    }
                    case 5: {
                        onPairStateChange(80, StringUtil.getString(R.string.config_network_for_device));
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onPairResult(int result) {
                LogUtil.i(TAG, "onPairResult: " + result);
                // A non-zero result is passed through unchanged as errCode, so it need not be a
                // PairErrCode value.
                if (result == 0) {
                    onPairSucceed(mDevice);
                } else {
                    onPairFailed(result, mDevice.getBleMac(), "mqtt pair failed");
                }
            }
        });
    }

    @Override
    public void stop() {
        MzIot.stopPair();
        mLivedRef.clear();
    }

    @Override
    public void register(String name, long roomId) {
        // The name argument is unused; the cloud name comes from mConfig.name.
        registerMqttDevice(roomId);
    }

    private void registerMqttDevice(long roomId) {
        LogUtil.i(TAG, "call registerMqttDevice");
        final String iotId = mDevice.getIotId();
        final String iotName = mDevice.getIotName();
        //注册到云平台
        DeviceManager.addDevice(TAG,
                true,
                iotId,
                "1",
                iotName,
                mConfig.name,
                mConfig.type,
                roomId,
                mLivedRef.createOneshotAction2((controller, errCode, bean) -> {
                    // Success needs both errCode 0 and a non-null bean. For example, errCode 0
                    // with a null bean is treated as failure.
                    if (errCode == 0 && bean != null) {
                        LogUtil.i(TAG, "Add Device to self cloud Succeed. info=" + bean);
                        onRegisterSucceed(bean);
                    } else {
                        LogUtil.w(TAG, "Add Device to self cloud Failed!!! info=" + bean);
                        // A failed registration is reported through onPairFailed with code 302,
                        // not through onRegisterFailed.
                        onPairFailed(PairErrCode.CODE_SERVER_REGISTER_DEVICE_FAILED, mDevice.getBleMac(), "register ble device: server error");
                    }
                }));
    }

}
