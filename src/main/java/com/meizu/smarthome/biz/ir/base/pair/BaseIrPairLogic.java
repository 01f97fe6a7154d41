/*
 * Holds the settings and the end-of-pairing flow shared by IR pairing logic. Callers set the
 * brand, gateway, remote type and sending mode, onCreate then starts the subclass's pairing, and
 * subclasses finish through downloadAndRegister, onPairFailed or jumpToSearchRemote. A successful
 * download sets the activity result, closes the pairing screen and may open device configuration,
 * while a failure opens the failure screen. Subclasses check mPairEnable before acting on key
 * tests, and mPairFinish limits registration to a single run.
 */
package com.meizu.smarthome.biz.ir.base.pair;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.ConfigDeviceActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.activity.IrChooseBrandActivity;
import com.meizu.smarthome.biz.ir.activity.IrPairFailedActivity;
import com.meizu.smarthome.biz.ir.activity.IrRemotePairActivity;
import com.meizu.smarthome.biz.ir.component.pair.IIrPairComponent;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.tiqiaa.remote.entity.Remote;

/**
 * 所有配对逻辑的基类
 */
public abstract class BaseIrPairLogic extends BaseModuleLogic {
    private static final String TAG = "SM_BaseIrPairLogic";

    private final LivedRef<BaseIrPairLogic> mLiveRef = new LivedRef<>(this);

    private long mBrandId;
    private String mGatewayDeviceId = "";
    private boolean mUseDeviceDriver = true;
    private boolean mMatchPower;
    /**
     * Set by subclasses once candidates are loaded; their key-test callbacks do nothing while it
     * is false.
     */
    private boolean mPairEnable;
    private int mRemoteType;
    /**
     * Set on the first downloadAndRegister call and never reset, so later calls return at once.
     */
    private boolean mPairFinish;

    /**
     * 开始配对
     */
    protected abstract void startPair();

    /**
     * 发送决策命令：自己选择发送到设备还是发送给网关
     *
     * @see #setUseDeviceDriver(boolean)
     */
    protected abstract void sendKeyCommand();

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IIrPairComponent.class;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        // Pairing starts right after the base creation, so any subclass field assigned after
        // super.onCreate is not yet set when startPair runs.
        startPair();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Clears the holder that wraps the download callback and closes any loading dialog left
        // open.
        mLiveRef.clear();
        dismissLoadingDialog();
        super.onDestroy(owner);
    }

    /**
     * @see android.app.Activity#setResult(int)
     */
    private void onPairSuccess(String remoteId, @Nullable AddDeviceBean bean) {
        // Nothing happens when the context is not an Activity.
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            // The result is set before finish so it reaches the caller. The config screen then
            // opens with the new remote id and type when a device bean is supplied.
            activity.setResult(IrRemotePairActivity.RESULT_CODE_PAIR_SUCCESS);
            activity.finish();

            // The configuration screen receives the bean's device id, name and room, together with
            // the stored remote type and the new remote id.
            if (bean != null) {
                ActivityJumpUtils.startActivitySafely(activity,
                        ConfigDeviceActivity.makeIntent(activity, bean.deviceId, bean.name, bean.roomId, "from_gateway", false, null, DeviceModel.IR_REMOTE, false, mRemoteType, remoteId));
            }
        }
    }

    protected void onPairFailed() {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = ((Activity) context);
            // The failure screen is launched before this screen finishes.
            ActivityJumpUtils.startActivitySafely(context, IrPairFailedActivity.makeIntent(activity));
            activity.finish();
        }
    }

    protected void jumpToSearchRemote() {
        Context context = getContext();
        if (context instanceof Activity) {
            // Passes the remote type, gateway id and brand id so brand selection resumes with the
            // same settings; this screen is not finished.
            ActivityJumpUtils.startActivitySafely(context, IrChooseBrandActivity.makeIntent(context, mRemoteType, mGatewayDeviceId, mBrandId));
            ((Activity) context).overridePendingTransition(R.anim.activity_push_right_in, R.anim.activity_pop_left_out);
        }
    }

    /**
     * 下载并注册
     */
    protected void downloadAndRegister(Remote remote) {
        if (mPairFinish) {
            return;
        }

        // The flag is set before the asynchronous work starts, so a second trigger during the
        // download is ignored.
        mPairFinish = true;
        final String remoteId = remote.getId();
        showLoadingDialog();
        // The loading dialog stays open until this callback, which leads to success with the
        // returned bean or to the failure screen.
        IrRemoteManager.downloadAndRegister(remoteId, mGatewayDeviceId, mLiveRef.createOneshotAction2((logic, success, bean) -> {
            dismissLoadingDialog();
            if (success) {
                onPairSuccess(remoteId, bean);
                return;
            }
            onPairFailed();
        }));
    }

    public long getBrandId() {
        return mBrandId;
    }

    public void setBrandId(long brandId) {
        mBrandId = brandId;
    }

    public String getGatewayDeviceId() {
        return mGatewayDeviceId;
    }

    public void setGatewayDeviceId(String gatewayDeviceId) {
        mGatewayDeviceId = gatewayDeviceId;
    }

    public void setRemoteType(int remoteType) {
        mRemoteType = remoteType;
    }

    public boolean isMatchPower() {
        return mMatchPower;
    }

    public void setMatchPower(boolean matchPower) {
        mMatchPower = matchPower;
    }

    public boolean isPairEnable() {
        return mPairEnable;
    }

    public void setPairEnable(boolean pairEnable) {
        mPairEnable = pairEnable;
    }

    public boolean isUseDeviceDriver() {
        return mUseDeviceDriver;
    }

    public void setUseDeviceDriver(boolean useDeviceDriver) {
        mUseDeviceDriver = useDeviceDriver;
    }
}
