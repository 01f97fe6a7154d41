/*
 * Base for device control panels placed in a tab container by a host activity. The host must call
 * bind first, which stores the activity and device identifiers. It then pushes data through the
 * perform methods, which update the shared fields before calling the matching abstract hook.
 * Subclasses read mDeviceInfo, mDeviceStatus and mConfig inside those hooks.
 */
package com.meizu.smarthome.controlContainer;

import android.app.Activity;

import com.meizu.smarthome.TabViewContainer;
import com.meizu.smarthome.activity.BaseControlActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;

/*
    设备控制页的容器，由 Host Activity 绑定并通知设备信息、状态和网络的变化
 */
public abstract class BaseControlContainer extends TabViewContainer {

    /**
     * Request code a subclass can use when starting a device settings screen for a result.
     */
    public static final int REQUEST_CODE_DEVICE_SETTINGS = 1;

    /*
        设备信息
     */
    protected String mIotName;
    protected String mDeviceId;
    protected String mDeviceType;
    private BaseControlActivity mAct;
    protected DeviceInfo mDeviceInfo;
    protected DeviceStatus mDeviceStatus;
    protected DeviceConfigBean mConfig;

    public BaseControlContainer() {
        super();
    }

    /**
     * host activity will calls this method
     */
    public final void bind(BaseControlActivity act, String deviceId, String iotName, String deviceType) {
        mAct = act;
        mIotName = iotName;
        mDeviceId = deviceId;
        mDeviceType = deviceType;
    }

    /**
     * Returns null until bind has run.
     */
    protected final Activity getActivity() {
        return mAct;
    }

    protected final void showErrorTip(final int resId) {
        // Delegates to the host, so calling this before bind throws NullPointerException.
        mAct.showErrorTip(resId);
    }

    /** Host Activity 将调用该方法以通知数据加载完成 */
    public final void performDeviceInfoLoaded(DeviceInfo deviceInfo, DeviceConfigBean config) {
        mDeviceInfo = deviceInfo;
        // A null deviceInfo also clears the cached status, so hooks must handle both being null.
        mDeviceStatus = (deviceInfo != null) ? deviceInfo.status : null;
        mConfig = config;
        this.onDeviceInfoLoaded();
    }

    protected abstract void onDeviceInfoLoaded();

    /** Host Activity 将调用该方法以通知状态更新 */
    public final void performDeviceStatusLoaded(DeviceStatus deviceStatus) {
        // Replaces only the status; mDeviceInfo keeps its old status object, so the two can differ
        // after this call.
        mDeviceStatus = deviceStatus;
        this.onDeviceStatusLoaded();
    }

    protected abstract void onDeviceStatusLoaded();

    /** Host Activity 将调用该方法以通知网络变化 */
    public final void performNetworkChanged() {
        this.onNetworkChanged();
    }

    protected abstract void onNetworkChanged();
}
