/*
 * Base for per-device remote-control screens: it loads the remote by id, wires the UI component's
 * clicks to key commands, and sends each command either through the local device driver or through
 * a gateway device. onCreate runs three steps in order: a gateway health check (gateway mode
 * only), the remote load, and component setup. Once the remote arrives, onRemoteLoaded enables
 * only the base keys the remote actually has. Every sendKeyCommand overload funnels into the
 * six-argument emitKeyCommand, which resolves the key by id and type against the loaded remote.
 * Callbacks are wrapped by mLiveRef, which onDestroy clears.
 */
package com.meizu.smarthome.biz.ir.base.control;

import android.app.Dialog;
import android.text.Html;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.tiqiaa.remote.entity.AirMode;
import com.tiqiaa.remote.entity.AirTemp;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.Remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public abstract class BaseIrControlLogic extends BaseModuleLogic {
    private static final String TAG = "SM_BaseIrControlLogic";

    private static final String TEST_REMOTE_ID = "700100a400500000";

    private IIrControlComponent mComponent;
    /**
     * Set only by a successful load callback. While it is null, findKey returns null, getExtraKeys
     * returns an empty list and every key command is dropped.
     */
    private Remote mRemote;
    private String mRemoteId;
    private String mDeviceId;
    private String mGatewayRemoteId;
    private String mGatewayDeviceId;
    private Dialog mPromptDialog;
    private final LivedRef<BaseIrControlLogic> mLiveRef = new LivedRef<>(this);
    private boolean mIsFromRegister = false;

    /**
     * True sends through the device driver, false through the gateway named by mGatewayDeviceId.
     * The factory sets it from whether both gateway ids are present.
     */
    private boolean mIsUseDeviceDriver = true;

    public BaseIrControlLogic() {
    }

    /**
     * 检查遥控设备是否可用
     */
    private void checkGatewayValid() {
        // Only gateway mode is checked. The first device flagged as an IR remote whose status
        // deviceId equals mGatewayDeviceId is taken. It counts as online only if it is found, not
        // reset and connected. A missing device counts as offline but not reset, so the offline
        // prompt is shown.
        if (!mIsUseDeviceDriver) {
            DeviceManager.getAllDevices(mLiveRef.createOneshotAction1((action, devices) -> {
                DeviceInfo deviceInfo = null;
                for (DeviceInfo device : devices) {
                    if (device.isIrRemote && device.status != null && Objects.equals(device.status.deviceId, mGatewayDeviceId)) {
                        deviceInfo = device;
                        break;
                    }
                }
                boolean isDeviceOnline = deviceInfo != null && !deviceInfo.status.deviceReset && deviceInfo.status.connectState;
                boolean isDeviceReset = deviceInfo != null && deviceInfo.status.deviceReset;
                if (!isDeviceOnline) {
                    showPromptDialog(isDeviceReset);
                    // mComponent is assigned in loadComponent, which onCreate calls after this
                    // check, hence the null check.
                    if (mComponent != null) {
                        // 遥控设备异常的情况禁用控制遥控器按键
                        mComponent.setEnable(false);
                    }
                }
            }));
        }
    }

    private void dismissPromptDialog() {
        if (mPromptDialog != null) {
            mPromptDialog.dismiss();
            mPromptDialog = null;
        }
    }

    private void emitKeyCommand(long keyId, int type, @Nullable AirTemp temp, @Nullable AirMode mode) {
        // Defaults the last argument to 60, which reaches IrdnaManager as the held-seconds value.
        emitKeyCommand(keyId, type, temp, mode, 60);
    }

    private void loadComponent() {
        mComponent = (IIrControlComponent) getComponent();
        // Base-key and extra-key clicks become key commands. The extra button opens the dialog
        // with getExtraKeys and no air state.
        mComponent.setOnViewListener(new IIrControlComponent.OnViewListener() {
            @Override
            public void onBaseKeyClick(int keyType) {
                sendKeyCommand(keyType);
            }

            @Override
            public void onTimingClick(int baseKeyType, int secondsTime) {

            }

            @Override
            public void onExtraKeyClick(RemoteKey remoteKey) {
                sendKeyCommand(remoteKey);
            }

            @Override
            public void onExtraButtonClick() {
                mComponent.showExtraKeyDialog(getExtraKeys(), null);
            }
        });
    }

    private void loadIrRemote() {
        LogUtil.i(TAG, "start load");
        // The first callback fires when a download starts and shows the loading dialog. The second
        // receives the remote, or null on failure, which shows a toast and finishes the screen.
        IrdnaManager.loadIrRemoteById(mRemoteId, mLiveRef.createOneshotAction1((action, progress) -> {
            showLoadingDialog();
            LogUtil.i(TAG, "start download");
        }), mLiveRef.createOneshotAction1((action, remote) -> {
            boolean suc = remote != null;
            LogUtil.i(TAG, "load remote success ? " + suc);
            if (suc) {
                // mRemote must be set before onRemoteLoaded, because its key checks go through
                // findKey.
                mRemote = remote;
                onRemoteLoaded();
                dismissLoadingDialog();
            } else {
                ToastUtils.showToast(getContext(), "加载失败");
                finish();
            }
        }));
    }

    private void showPromptDialog(boolean isDeviceReset) {
        dismissPromptDialog();
        String title = getString(isDeviceReset ? R.string.gateway_is_reset : R.string.gateway_is_offline);
        String summary = getContext().getString(R.string.gateway_prompt_summary);
        // The last callback clears mPromptDialog, so a later dismissPromptDialog finds nothing
        // left to close.
        mPromptDialog = ConfirmDialog.show(getContext(), title, Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY), getString(android.R.string.ok), null, b -> mPromptDialog = null);
    }

    protected Key findKey(int keyType) {
        return findKey(-1, keyType);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    @NonNull
    protected List<RemoteKey> getExtraKeys() {
        Remote remote = getRemote();
        if (remote == null) {
            return Collections.emptyList();
        }

        List<Key> keys = remote.getKeys();
        if (keys == null) {
            return Collections.emptyList();
        }

        // Collects keys whose type is not a base key type and sorts them by type. The sort is
        // stable, so equal types keep the remote's order. Example: base types [1, 2] and remote
        // key types 3, 1, 0, 3 give extra keys of types 0, 3, 3.
        List<RemoteKey> extraKeys = new ArrayList<>();
        List<Integer> baseKeyTypes = getBaseKeys();
        for (Key key : keys) {
            int type = key.getType();
            if (!baseKeyTypes.contains(type)) {
                extraKeys.add(new RemoteKey(key.getId(), type, key.getName()));
            }
        }
        extraKeys.sort(Comparator.comparingInt(RemoteKey::getType));
        return extraKeys;
    }

    public String getGatewayDeviceId() {
        return mGatewayDeviceId;
    }

    public String getGatewayRemoteId() {
        return mGatewayRemoteId;
    }

    protected Remote getRemote() {
        return mRemote;
    }

    @Override
    protected String getString(int resId) {
        if (getContext() == null) {
            return "";
        }
        return getContext().getString(resId);
    }

    public boolean isFromRegister() {
        return mIsFromRegister;
    }

    public boolean isUseDeviceDriver() {
        return mIsUseDeviceDriver;
    }

    @Override
    @CallSuper
    public void onCreate(LifecycleOwner lifecycleOwner) {
        super.onCreate(lifecycleOwner);
        checkGatewayValid();
        loadIrRemote();
        loadComponent();
    }

    @NonNull
    protected abstract List<Integer> getBaseKeys();

    @Override
    @CallSuper
    public void onDestroy(LifecycleOwner lifecycleOwner) {
        // 防止延迟操作到来时逻辑层已销毁导致异常
        mLiveRef.clear();
        dismissPromptDialog();
        dismissLoadingDialog();
        super.onDestroy(lifecycleOwner);
    }

    protected void onRemoteLoaded() {
        if (mComponent != null) {
            // Each base key type is enabled only if the remote has some key of that type, since
            // findKey with one argument matches any id.
            for (int keyType : getBaseKeys()) {
                Key key = findKey(keyType);
                mComponent.setKeyEnable(keyType, key != null);
            }
        }
    }

    protected void sendKeyCommand(int keyType, AirTemp temp) {
        // Sends the first key of keyType with a temperature and no mode.
        emitKeyCommand(-1L, keyType, temp, null);
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public void setFromRegister(boolean isFromRegister) {
        this.mIsFromRegister = isFromRegister;
    }

    public void setGatewayDeviceId(String deviceId) {
        mGatewayDeviceId = deviceId;
    }

    public void setGatewayRemoteId(String remoteId) {
        mGatewayRemoteId = remoteId;
    }

    public void setRemoteId(String remoteId) {
        mRemoteId = remoteId;
    }

    public void setUseDeviceDriver(boolean isUseDeviceDriver) {
        this.mIsUseDeviceDriver = isUseDeviceDriver;
    }

    private void emitKeyCommand(long keyId, int type, @Nullable AirTemp temp, @Nullable AirMode mode, int delay) {
        emitKeyCommand(keyId, type, temp, mode, delay, null);
    }

    protected Key findKey(long keyId, int type) {
        if (mRemote == null) {
            return null;
        }
        List<Key> keys = mRemote.getKeys();
        if (keys == null) {
            return null;
        }

        // Returns the first key, in remote order, that matches both type and id. With keyId -1 and
        // type 5 that is the first type-5 key; with keyId 42 it is only a type-5 key whose id is
        // 42.
        Key key = null;
        for (Key _key : keys) {
            // a negative id matches any key of the given type
            boolean isValidKeyId = keyId < 0 || keyId == _key.getId();
            if (_key.getType() == type && isValidKeyId) {
                key = _key;
                break;
            }
        }
        return key;
    }

    protected void sendKeyCommand(int type, AirMode mode) {
        emitKeyCommand(-1, type, null, mode);
    }

    private void emitKeyCommand(long keyId, int type, @Nullable AirTemp temp, @Nullable AirMode mode, int heldSeconds, Object data) {
        // A key missing from the remote, or any key while the remote is not loaded, is logged and
        // the command is dropped.
        Key key = findKey(keyId, type);
        if (key == null) {
            LogUtil.w(TAG, "send key not found: type=" + type + ", id=" + keyId);
            return;
        }
        // Device-driver mode emits through the local driver. Gateway mode also passes the gateway
        // device id and this device's id.
        if (isUseDeviceDriver()) {
            IrdnaManager.emitKeyCommand(mRemote, key, temp, mode, heldSeconds, data);
        } else {
            IrdnaManager.sendKeyCommand(mRemote, key, temp, mode, mGatewayDeviceId, mDeviceId, heldSeconds, data);
        }
    }

    protected void sendKeyCommand(int keyType, Object value, int delay) {
        // value travels as the command's data, and delay as its held-seconds argument.
        emitKeyCommand(-1, keyType, null, null, delay, value);
    }

    protected void sendKeyCommand(int type) {
        emitKeyCommand(-1, type, null, null);
    }

    protected void sendKeyCommand(int type, int seconds) {
        emitKeyCommand(-1, type, null, null, seconds);
    }

    protected void sendKeyCommand(RemoteKey remoteKey) {
        // Extra keys match on both id and type, so a key picked from the dialog targets that exact
        // key rather than the first key of its type.
        emitKeyCommand(remoteKey.getId(), remoteKey.getType(), null, null);
    }
}
