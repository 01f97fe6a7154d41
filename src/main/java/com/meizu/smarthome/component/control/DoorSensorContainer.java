/*
 * Shows a door sensor's panel: name, connection text, door state with a sliding image, last change
 * time, low battery and light state. Status comes in through the base class load callbacks. When
 * the device has no gateway binding, it is reached over direct Bluetooth: a Bluetooth check and a
 * permission request lead to connectDevice. connectDevice connects, reloads device info and passes
 * it to onDeviceStatusChangedFromBt, which redraws and schedules a record upload. A main-thread
 * handler runs status polling in gateway mode and the delayed upload. The lifecycle hooks stop
 * polling, retry the link on resume and tear everything down on destroy.
 */
package com.meizu.smarthome.component.control;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.sensor.DoorSensorHistoryActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.event.BluetoothStateChangeEvent;
import com.meizu.smarthome.bean.status.DoorSensorStatus;
import com.meizu.smarthome.component.base.BaseControlContainer;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.DoorSensorManager;
import com.meizu.smarthome.manager.SmartSwitchManager;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class DoorSensorContainer extends BaseControlContainer {

    private static final String TAG = "SM_DoorSensorContainer";
    /**
     * Message codes for mHandler: MSG_UPLOAD_RECORD uploads saved door events, and
     * MSG_REFRESH_STATE drives repeated status refreshes.
     */
    private static final int MSG_UPLOAD_RECORD = 1;
    private static final int MSG_REFRESH_STATE = 2;

    private TextView mDeviceName;
    private TextView mTvStatus;
    private TextView mTvNetwork;
    private TextView mTvTitle;
    private TextView mTvSummary;
    private TextView mTvBattery;
    private ImageView mMoveImg;
    /**
     * Pixel distance the moving image slides between the closed and open positions, read from a
     * dimension in onCreateView.
     */
    private int mMaxOffset;
    /**
     * Set the first time the GATT timeout shows the offline dialog and never cleared here, so that
     * dialog appears at most once per container.
     */
    private boolean mHasPromptReconnect;

    private boolean mIsQueryByApp;
    private boolean mInitView;
    private boolean mNeedConnect;
    /**
     * mDoorStateSet marks that the image has been placed once. mLastDoorOpen holds the door state
     * drawn last, so only real changes animate.
     */
    private boolean mDoorStateSet;
    private boolean mLastDoorOpen;
    private boolean mIsConnectingGatt;
    /**
     * Ensures the LiveEventBus observers are registered only once, however often connectDevice
     * runs.
     */
    private boolean mBtObserversRegistered;
    /**
     * Changed only by the bluetooth_state_change event; the connect, network and lifecycle code
     * read it.
     */
    private boolean mGattConnected;
    private boolean mIsStopped;
    private Dialog mDeviceReconnectDialog;
    private Subscription mGattTimeoutSub;
    private Context mContext;
    private TextView mLightSummary;
    private boolean mNetworkAvailable;
    private boolean mOnline;
    /**
     * True once a device info query after a Bluetooth connect has returned a status. In Bluetooth
     * mode the detail rows stay unfilled until then.
     */
    private boolean isRealDeviceStatusLoaded;

    /**
     * Bound to the main looper, so its messages can touch views directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_UPLOAD_RECORD) {
                uploadLocalDoorEvent();
            } else if (msg.what == MSG_REFRESH_STATE) {
                refreshDeviceStatus();
                // Removing before re-posting keeps at most one refresh pending. It then repeats
                // every 500 ms until onStop or onDestroy removes it, or a new status load replaces
                // it.
                mHandler.removeMessages(MSG_REFRESH_STATE);
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_STATE, 500);
            }
        }
    };

    @Override
    protected View onCreateView(ViewGroup parent) {
        mContext = parent.getContext();
        // With attachToRoot true, inflate returns parent itself, so the lookups in initView search
        // the whole parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_door_sensor, parent, true);
        initView(view);
        mMaxOffset = getActivity().getResources().getDimensionPixelOffset(R.dimen.sensor_move_img_offset);
        // Set last: the load callbacks return early until the views exist.
        mInitView = true;
        return view;
    }

    private void initView(View view) {

        mDeviceName = view.findViewById(R.id.tv_device_name);
        mTvStatus = view.findViewById(R.id.tv_status);
        mTvNetwork = view.findViewById(R.id.tv_network);
        mTvBattery = view.findViewById(R.id.tv_battery_tip);
        // Hidden until a status reports low battery.
        mTvBattery.setVisibility(View.GONE);
        ViewGroup vgHistory = view.findViewById(R.id.history);
        vgHistory.setOnClickListener((v) -> {
            DoorSensorHistoryActivity.jumpToPage(getActivity(), mDeviceId);
        });

        mTvTitle = view.findViewById(R.id.title);
        mTvSummary = view.findViewById(R.id.summary_door);
        mLightSummary = view.findViewById(R.id.summary_dark);
        mMoveImg = view.findViewById(R.id.moveImg);
    }

    @Override
    protected void onDeviceInfoLoaded(Context context) {
        if (!mInitView) {
            return;
        }
        if (mDeviceInfo == null || mDeviceInfo.status == null || isDestroyed()) {
            return;
        }
        // The network state is read first because updateUIByNetworkChange depends on it.
        mNetworkAvailable = NetWorkUtil.isNetworkAvailable(getActivity().getApplicationContext());
        updateUIByNetworkChange();
        updateDeviceStatus();
    }

    @Override
    protected void onDeviceStatusLoaded(Context context) {
        if (!mInitView) {
            return;
        }

        if (mDeviceInfo == null || mDeviceInfo.status == null) {
            return;
        }

        if (isDestroyed()) {
            return;
        }
        updateDeviceStatus();

        // In gateway mode the status is polled: the first refresh comes 3 s after each load, then
        // the handler repeats it every 500 ms.
        if (!mNeedConnect) {
            mHandler.removeMessages(MSG_REFRESH_STATE);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_STATE, 3000);
        }
    }

    private void updateDeviceStatus() {
        updateDeviceStatusTxt();
    }

    private void updateDeviceStatusTxt() {
        if (mDeviceInfo != null) {
            mDeviceName.setText(mDeviceInfo.deviceName);
        }

        boolean isControlPanelReady = mDeviceInfo != null && mDeviceInfo.status instanceof DoorSensorStatus;

        if (!isControlPanelReady) {
            return;
        }

        DoorSensorStatus sensorStatus = (DoorSensorStatus) mDeviceStatus;

        Resources res = mContext.getResources();

        boolean deviceOnline;

        final boolean deviceReset = mDeviceStatus.deviceReset;
        // Without a gateway binding the sensor is reached by direct Bluetooth, and online then
        // means the GATT link is up.
        mNeedConnect = !mDeviceInfo.status.hasBindGateway;

        String doorStateStr = res.getString(sensorStatus.doorOpen ? R.string.sensor_door_state_open : R.string.sensor_door_state_close);
        String statusStr;

        // A reset device shows only the reset text. Otherwise, in gateway mode with connectState
        // true and the door open, the text is the online string, " | " and the open string.
        if (mNeedConnect) {
            deviceOnline = !deviceReset && SmartSwitchManager.isGattConnected();
            mOnline = deviceOnline;
            statusStr = deviceReset ? res.getString(R.string.device_is_reset) :
                    (deviceOnline ? res.getString(R.string.txt_bluetooth_connected) + " | " + doorStateStr : res.getString(R.string.txt_bluetooth_connecting));
        } else {
            deviceOnline = !deviceReset && mDeviceInfo.status.connectState;
            mOnline = deviceOnline;
            statusStr = deviceReset ? res.getString(R.string.device_is_reset) :
                    (deviceOnline ? res.getString(R.string.online) + " | " + doorStateStr : res.getString(R.string.device_is_offline));
        }
        mTvStatus.setText(statusStr);

        // 门状态变化才执行动画，首次直接设置位置
        if (mDoorStateSet) {
            if (mLastDoorOpen != (sensorStatus.doorOpen)) {
                startAnimation(mMoveImg, sensorStatus.doorOpen);
            }
        } else {
            // On the first bind the image jumps without animation: open puts the left margin at
            // mMaxOffset, closed at 5 px.
            LinearLayout.LayoutParams moveParams = (LinearLayout.LayoutParams) mMoveImg.getLayoutParams();
            moveParams.leftMargin = sensorStatus.doorOpen ? mMaxOffset :
                    5;
            mMoveImg.setLayoutParams(moveParams);
        }

        // 蓝牙直连时需拉取到设备真实状态后才加载
        boolean localLoadAvailable = mNeedConnect && isRealDeviceStatusLoaded;
        // 绑定网关时直接加载
        boolean netGateAvailable = !mNeedConnect;
        // 数据加载显示
        if (localLoadAvailable || netGateAvailable) {

            // Time of the last door change, formatted by DateUtils with mode 2.
            mTvTitle.setText(DateUtils.formatTimeStampString(getActivity(), sensorStatus.getCurrentChangeMillSecondTime(), 2));
            mTvBattery.setVisibility(sensorStatus.lowBattery ? View.VISIBLE : View.GONE);
            mTvSummary.setText(res.getString(sensorStatus.doorOpen ? R.string.sensor_door_open : R.string.sensor_door_close));
            mLightSummary.setText(res.getString(sensorStatus.dark ? R.string.sensor_light_dark : R.string.sensor_light_on));
        }

        mDoorStateSet = true;
        mLastDoorOpen = (sensorStatus.doorOpen);

        // Only a Bluetooth-mode device that is neither reset nor connected starts connecting. With
        // Bluetooth off, a tip dialog is shown and nothing more happens. Otherwise a permission
        // request follows, and its success leads to connectDevice.
        if (mNeedConnect && !deviceReset && !mGattConnected) {
            boolean bluetoothOpen = checkBluetoothOpen();
            if (!bluetoothOpen) {
                showBluetoothTipDialog();
                return;
            }
            requestPermission();
        }
    }

    @Override
    protected void onNetworkChanged() {
        Activity activity = getActivity();
        // Skips the update when the hosting activity is gone or finishing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        mNetworkAvailable = NetWorkUtil.isNetworkAvailable(getActivity().getApplication());
        updateUIByNetworkChange();
    }

    private void updateUIByNetworkChange() {
        if (!mInitView) {
            return;
        }
        // The no-network tip replaces the status line only when there is neither a network nor a
        // GATT link. When the tip is hidden and GATT is down, the status text becomes
        // disconnected.
        boolean showTip = !mNetworkAvailable && !mGattConnected;
        mTvNetwork.setVisibility(showTip ? View.VISIBLE : View.GONE);
        mTvStatus.setVisibility(showTip ? View.GONE : View.VISIBLE);
        if (!showTip && !mGattConnected) {
            mTvStatus.setText(R.string.txt_bluetooth_disconnected);
        }
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        super.onResume(owner);
        // Retries only when coming back from onStop, not on the first resume, and only for a
        // Bluetooth-mode device still without a link.
        if (mIsStopped) {
            mIsStopped = false;
            if (mNeedConnect && !mGattConnected) {
                DoorSensorManager.retryConnect();
            }
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        super.onStop(owner);
        mIsStopped = true;
        // Only polling stops here; a pending record upload still runs.
        mHandler.removeMessages(MSG_REFRESH_STATE);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        super.onDestroy(owner);
        // The dialog is closed before the Bluetooth link is dropped. Removing every handler
        // message last stops both refresh and upload after destroy.
        dismissDialog();
        DoorSensorManager.clear();
        DeviceManager.disconnectBt(getActivity());

        if (mGattTimeoutSub != null) {
            mGattTimeoutSub.unsubscribe();
            mGattTimeoutSub = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    private void dismissDialog() {
        if (mDeviceReconnectDialog != null) {
            mDeviceReconnectDialog.dismiss();
            mDeviceReconnectDialog = null;
        }
    }

    @Override
    protected void requestPermissionSuccess() {
        super.requestPermissionSuccess();
        connectDevice(mDeviceInfo);
    }

    /**
     * Registers the GATT observers once, queries the mesh sequence, then connects with the
     * device's MAC and mesh address. After that it reloads device info and hands it to
     * onDeviceStatusChangedFromBt. A 5 s timer runs alongside and handles the case where no link
     * comes up.
     */
    private void connectDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.status == null) {
            return;
        }

        // One attempt at a time. mIsConnectingGatt is cleared when the 5 s timeout fires or the GATT
        // state changes.
        if (mIsConnectingGatt || mGattConnected) {
            return;
        }
        mIsConnectingGatt = true;

        Log.d(TAG, "connectDevice:" + deviceInfo);

        if (!mBtObserversRegistered) {
            mBtObserversRegistered = true;
            LiveEventBus
                    .get("bluetooth_state_change", BluetoothStateChangeEvent.class)
                    .observe((LifecycleOwner) getActivity(), event -> {
                        Log.d(TAG, "connectDevice GATT state change:" + event.isConnected);
                        boolean gattConnected = event.isConnected;
                        // 更新状态文字内容
                        if (gattConnected != mGattConnected) {
                            mGattConnected = gattConnected;
                            mOnline = gattConnected;
                            mIsConnectingGatt = false;
                            mTvStatus.setText(gattConnected ? R.string.txt_bluetooth_connected :
                                    R.string.txt_bluetooth_disconnected);
                            if (mGattTimeoutSub != null) {
                                mGattTimeoutSub.unsubscribe();
                                mGattTimeoutSub = null;
                            }
                        }
                    });

            LiveEventBus
                    .get("bluetooth_retry_connect")
                    .observe((LifecycleOwner) getActivity(), event -> mTvStatus.setText(R.string.txt_bluetooth_retry_connect));
        }

        // 查询MESH网络序号
        DeviceManager.iotGetMeshNetworkSeq(mLivedRef.createOneshotAction1((activity, seq) -> {
            // The connect runs only after the mesh query answers, and only while the activity is
            // still alive.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Set while the app-started connect and info query are pending. It is cleared when the
            // info arrives, after onDeviceStatusChangedFromBt runs.
            mIsQueryByApp = true;
            DoorSensorManager.connectDevice(getActivity(), deviceInfo.status.mac, deviceInfo.status.meshAddress, command -> {
                // After the connect command, device info is fetched again. A valid status replaces
                // mDeviceStatus and marks the real status as loaded.
                requestDisallowRefreshFromNet();
                DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((activity2, info) -> {
                    if (info != null && info.status != null) {
                        mDeviceStatus = info.status;
                        isRealDeviceStatusLoaded = true;
                        onDeviceStatusChangedFromBt();
                    }
                    mIsQueryByApp = false;
                }));
            });
        }));

        // The 5 s timer starts at this call, while the mesh query and connect are still pending.
        // It runs on the main thread so it can update views.
        mGattTimeoutSub = Observable.timer(5, TimeUnit.SECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe((aLong) -> {
                    Log.d(TAG, "GATT connect timeout");
                    mIsConnectingGatt = false;
                    if (!mGattConnected) {
                        SmartSwitchManager.disconnect(getActivity());

                        // The offline text is shown, but on the first timeout of a device that is
                        // not reset it is replaced by the connecting text and the retry dialog.
                        mTvStatus.setText(R.string.txt_bluetooth_offline);

                        boolean isDeviceReset = mDeviceStatus != null && mDeviceStatus.deviceReset;
                        if (!isDeviceReset && !mHasPromptReconnect) {
                            mHasPromptReconnect = true;
                            mTvStatus.setText(R.string.txt_bluetooth_connecting);
                            showOfflineDialog();
                        }
                    }
                });
    }

    private void onDeviceStatusChangedFromBt() {
        // Re-runs the status load with the status fetched over Bluetooth. On the path from
        // connectDevice, mIsQueryByApp is still true at this point, so the local record is not
        // refreshed there.
        onDeviceStatusLoaded(getActivity());
        Log.d(TAG, "mIsQueryByApp:" + mIsQueryByApp);
        if (!mIsQueryByApp) {
            DoorSensorManager.refreshLocalRecord((DoorSensorStatus) mDeviceStatus);
        }
        // Debounced: each call pushes the upload 1 s later, so a burst of changes uploads once.
        mHandler.removeMessages(MSG_UPLOAD_RECORD);
        mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_RECORD, 1000);
    }

    private void uploadLocalDoorEvent() {
        DoorSensorManager.saveRecordAndUpload(mDeviceId);
    }

    private void showOfflineDialog() {
        if (isDestroyed()) {
            return;
        }

        // Any earlier dialog is closed first, so only one is open.
        dismissDialog();

        mDeviceReconnectDialog = ConfirmDialog.show(
                mContext,
                mContext.getString(R.string.txt_bluetooth_connect_fail),
                mContext.getString(R.string.sensor_ota_tips_1),
                mContext.getString(android.R.string.ok),
                null,
                dialog -> {
                    // Confirming goes through requestPermissionSuccess to connectDevice again. By
                    // then the timeout has cleared mIsConnectingGatt, so the new attempt is
                    // allowed.
                    mDeviceReconnectDialog = null;
                    Log.i(TAG, "connect device again!!!");
                    requestPermissionSuccess();
                });
    }

    /**
     * Slides the image by animating its left margin over 500 ms. With mMaxOffset 100, the value
     * runs 0 to 100. Opening sets the margin 0 to 100 and closing sets it 100 to 0, and halfway
     * both give 50.
     */
    private void startAnimation(View view, boolean isOpen) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, mMaxOffset);
        valueAnimator.setDuration(500);

        valueAnimator.addUpdateListener(animation -> {

            LinearLayout.LayoutParams moveParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            moveParams.leftMargin = isOpen ? (Integer) animation.getAnimatedValue() :
                    mMaxOffset - (Integer) animation.getAnimatedValue();
            view.setLayoutParams(moveParams);
        });
        valueAnimator.start();
    }
}
