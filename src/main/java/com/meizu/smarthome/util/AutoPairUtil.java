/*
 * Pairs one BLE device and registers it through a chosen controller. startPairDevice stores the
 * device, config, Wi-Fi credentials and target room, then stops other connections. It may run a
 * server storage check, then picks an MQTT, mesh or dual-mode controller and starts it. Controller
 * callbacks reach the IAutoPairListener as progress text or a finish result. After a successful
 * pair it either registers at once or polls connect status up to ten times before registering.
 * mHasRegister limits registration to one attempt per instance, and onDestroy cancels the
 * controller and any pending subscriptions.
 */
package com.meizu.smarthome.util;

import android.text.TextUtils;

import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.biz.pair.logic.common.IPairController;
import com.meizu.smarthome.biz.pair.logic.control.DualPairController;
import com.meizu.smarthome.biz.pair.logic.control.MeshPairController;
import com.meizu.smarthome.biz.pair.logic.control.MqttPairController;
import com.meizu.smarthome.device.DevicePropManager;
import com.meizu.smarthome.iot.MzIot;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.net.NetRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class AutoPairUtil {
    private static final String TAG = "SM_AutoPairUtil";
    private final LivedRef<AutoPairUtil> mLivedRef = new LivedRef<>(this);
    private boolean mIsBatch = false; // 是否是批量配网

    private Subscription mQueryStateSub;
    private Subscription mStorageCheckSub;

    private DeviceConfigBean mConfig;
    /**
     * Holds exactly the one device passed to startPairDevice. Listener callbacks always report
     * element 0, and the mesh and dual controllers receive the whole list.
     */
    private final List<MzBleDevice> mDevices = new ArrayList<>();

    private String mWifiName;
    private String mWifiPwd;

    private long mToRoomId;

    /**
     * Set on the first call to register and never cleared, so a later success path cannot register
     * a second time.
     */
    private boolean mHasRegister;


    private IAutoPairListener listener;

    private IPairController mPairController;

    public interface IAutoPairListener {
        // finish 为 true 表示配网并注册成功，为 false 表示本次配网失败并结束
        void onPairDeviceFinish(boolean finish, MzBleDevice device, AddDeviceBean addDeviceBean);

        void onPairStateChange(String msg, MzBleDevice device);
    }

    /**
     * This is the shared failure path for controller pair and register errors, poll timeout, poll
     * error and no network. The code and detail are only logged, and the listener gets
     * finish=false with the stored device and a null bean.
     */
    private void onPairDeviceFailed(int errorCode, String bleMac, String errorDetail) {
        LogUtil.i(TAG, "device pair failed :" + errorCode + ", reason: " + errorDetail);
        if (listener != null) {
            listener.onPairDeviceFinish(false, mDevices.get(0), null);
        }
    }

    private void onPairDeviceSucceed(MzBleDevice device) {
        // When the mesh controller was chosen but the device's IoT name is not configured by mesh,
        // the connect-status poll is skipped and registration starts directly. Otherwise progress
        // 100 is reported and the connection is polled.
        if (!DevicePropManager.isNetConfigByMesh(device.getIotName()) && mPairController instanceof MeshPairController) {
            //mesh 对码的设备，直接开始注册
            register(device);
            return;
        }
        updatePairState(100, StringUtil.getString(R.string.txt_wifi_provisioned));
        queryConnectState(device);
    }

    private void onRegisterDeviceSucceed(AddDeviceBean addDeviceBean) {
        if (listener != null) {
            listener.onPairDeviceFinish(true, mDevices.get(0), addDeviceBean);
        }
    }

    private void queryConnectState(MzBleDevice device) {
        LogUtil.i(TAG, "start query device connect state.");
        // The first tick comes after 500 ms and later ticks every 1000 ms, on the main thread.
        // take(10) puts ticks at 0.5 s, 1.5 s through 9.5 s, and each one issues a fresh status
        // query. register unsubscribes this poll, so onCompleted fires only if no reply confirmed
        // a connection.
        mQueryStateSub = Observable.interval(500, 1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .take(10)
                .subscribe(
                        new Subscriber<Long>() {
                            private void onConnectStatus(MzBleDevice device, AutoPairUtil ctrl, Boolean connect) {
                                LogUtil.i(TAG, "queryConnectState: " + connect);
                                // connect may be null. Only an explicit true registers, while
                                // false or null waits for the next tick.
                                if (connect != null && connect) {
                                    register(device);
                                }
                            }

                            @Override
                            public void onNext(Long aLong) {
                                //noinspection CodeBlock2Expr
                                DeviceManager.iotQueryDevicesConnectStatus(
                                        device.getIotId(), mLivedRef.createOneshotAction1((ctrl, connect) -> {
                                            onConnectStatus(device, ctrl, connect);
                                        })
                                );
                            }

                            @Override
                            public void onCompleted() {
                                //轮询结束仍未注册，表明设备mqtt连接失败
                                onPairDeviceFailed(240, device.getBleMac(), "device mqtt connection failed.");
                            }

                            @Override
                            public void onError(Throwable e) {
                                onPairDeviceFailed(-1, device.getBleMac(), "unknown error: " + e.getMessage());
                            }
                        });
    }

    /**
     * Example choices: meshEnable false gives MQTT. meshEnable true with Wi-Fi and not configured
     * by mesh gives dual mode. meshEnable true with no Wi-Fi, or configured by mesh, gives mesh.
     */
    private void realStartPair(MzBleDevice device) {
        boolean deviceNet = device.isNetConfigByMesh();
        boolean meshEnable = device.isMeshEnable();
        boolean useMqtt = !meshEnable;
        // 支持 wifi 且不通过 mesh 配网的 mesh 设备走双模配网
        boolean useMesh = !(useMqtt || (device.isWifiEnable() && !deviceNet));

        IPairController controller;

        if (useMqtt) {
            controller = new MqttPairController(mConfig, device);
        } else if (useMesh) {
            controller = new MeshPairController(mIsBatch, mConfig, mDevices);
        } else {
            controller = new DualPairController(mIsBatch, mConfig, mDevices);
        }

        String bizId = FlymeAccountManager.getBizId();
        // Wi-Fi name, password and the account biz id are handed over before start() so the
        // controller has them when pairing begins.
        controller.initMqttInfo(mWifiName, mWifiPwd, bizId);

        // The listener is attached before start() so callbacks raised during start reach this
        // class.
        controller.setPairStateListener(new IPairController.PairStateListener() {
            @Override
            public void onPairStateChange(int progress, String msg) {
                updatePairState(progress, msg);
            }

            @Override
            public void onPairFailed(int errorCode, String bleMac, String errorDetail) {
                onPairDeviceFailed(errorCode, bleMac, errorDetail);
            }

            @Override
            public void onPairSucceed(MzBleDevice device) {
                onPairDeviceSucceed(device);
            }

            @Override
            public void onRegisterSucceed(AddDeviceBean addDeviceBean) {
                onRegisterDeviceSucceed(addDeviceBean);
            }

            @Override
            public void onRegisterFailed(int errorCode, String bleMac, String errorDetail) {
                onPairDeviceFailed(errorCode, bleMac, errorDetail);
            }

            @Override
            public void onBatchRegisterSucceed(long roomId, List<String> ids) {

            }
        });
        controller.start();
        // register() later calls this controller, and onPairDeviceSucceed checks its type.
        mPairController = controller;
    }

    private void startPair() {
        MzBleDevice device = mDevices.get(0);
        boolean needStorageCheck = false;
        String token = FlymeAccountManager.getSavedToken();
        String pidSku = device.getPidSku();
        // A storage check runs only for a Wi-Fi capable device with a saved token and a pidSku of
        // exactly six characters. The length check keeps substring(4, 6) in range.
        boolean canPairByWifi = device.isWifiEnable() && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(pidSku) && 6 == pidSku.length();

        if (canPairByWifi) {
            needStorageCheck = true;
        }


        if (needStorageCheck) {
            // Characters 4 and 5 of pidSku get a "00" prefix, so "ABCD12" becomes "0012".
            String sku = "00" + pidSku.substring(4, 6);
            mStorageCheckSub = NetRequest.iotStorageCheck(token, device.getBleMac(), mConfig.name, sku, device.getIotName())
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe((IotCommandResult result) -> {
                                LogUtil.i(TAG, "iotStorageCheck result: code = " + result.code + "  success = " + result.success);
                                realStartPair(device);
                            },
                            throwable -> {
                                LogUtil.e(TAG, "iotStorageCheck fail: ");
                                realStartPair(device);
                            });
        } else {
            LogUtil.i(TAG, "not need StorageCheck, wifiEnable = " + device.isWifiEnable());
            realStartPair(device);
        }

    }

    /**
     * progress is only logged, and the listener receives the message text and the stored device.
     */
    private void updatePairState(int progress, String msg) {
        LogUtil.i(TAG, "updatePairState: progress= " + progress + ", status=" + msg + ", cur thread = " + Thread.currentThread().getName());
        if (listener != null) {
            listener.onPairStateChange(msg, mDevices.get(0));
        }
    }

    /**
     * Stops the active controller, a pending storage check and any running poll. mPairController
     * stays set after stop().
     */
    public void onDestroy() {
        if (mPairController != null) {
            mPairController.stop();
        }

        if (mStorageCheckSub != null) {
            mStorageCheckSub.unsubscribe();
            mStorageCheckSub = null;
        }

        if (mQueryStateSub != null) {
            mQueryStateSub.unsubscribe();
            mQueryStateSub = null;
        }
    }

    protected void register(MzBleDevice bleDevice) {
        // The poll is stopped first so no further ticks arrive, even when this call returns early.
        if (mQueryStateSub != null) {
            mQueryStateSub.unsubscribe();
            mQueryStateSub = null;
        }

        if (mHasRegister) {
            return;
        }
        // The flag is set before the network check, so a no-network failure does not allow a later
        // retry on this instance.
        mHasRegister = true;
        LogUtil.i(TAG, "call register");
        updatePairState(100, StringUtil.getString(R.string.register_device));

        if (!NetWorkUtil.isNetworkAvailable(SmartHomeApp.getApp())) {
            // The "registering" state has already been reported by this point, and the listener
            // then receives a failure with code 102.
            onPairDeviceFailed(102, bleDevice.getBleMac(), "phone network is invalid!");
            return;
        }

        // Uses the config name and the room id stored by startPairDevice.
        mPairController.register(mConfig.name, mToRoomId);

    }

    /**
     * Replaces the device list with this single device and stores the inputs that realStartPair
     * and register read later. All other MzIot connections are stopped before pairing begins.
     */
    public void startPairDevice(MzBleDevice device, DeviceConfigBean config, String wifiName, String wifiPwd, long toRoomId, IAutoPairListener listener) {
        mDevices.clear();
        mDevices.add(device);
        mConfig = config;
        mWifiName = wifiName;
        mWifiPwd = wifiPwd;
        this.listener = listener;
        mToRoomId = toRoomId;
        MzIot.stopAllConnect();
        startPair();
    }
}
