/*
 * Drives the Matter pairing screen. On creation it asks MatterManager to open a window on the
 * device, starts a 15-minute countdown and a status poll every 2 seconds, and loads the device's
 * manual code and QR code into the component. When the countdown reaches zero, both timers stop
 * and the component shows the code as expired. A refresh tap restarts everything and marks the
 * code valid only if the open call returns 0. Async callbacks go through a LivedRef, which is
 * cleared in onDestroy after both timers are cancelled.
 */
package com.meizu.smarthome.biz.matter.bind.logic;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.FAQDetailActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.biz.matter.bind.component.IMatterBindComponent;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.loader.FAQLoader;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.matter.MatterManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class MatterBindLogic extends BaseModuleLogic {
    private static final String TAG = "SM_MatterBindLogic";

    private final String mDeviceId;
    /**
     * Every async callback in this class is built from this reference, and it is cleared in
     * onDestroy.
     */
    private final LivedRef<MatterBindLogic> mLivedRef = new LivedRef<>(this);

    private IMatterBindComponent mComponent;
    /**
     * Minutes left in the current window; startWindowTimer resets it to 15 on every start.
     */
    private int mWindowTime = 15;
    private Subscription mTimerSub;
    private Subscription mQuerySub;

    public MatterBindLogic(String deviceId) {
        mDeviceId = deviceId;
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IMatterBindComponent.class;
    }

    private void cancelQueryLoop() {
        LogUtil.i(TAG, "cancelQueryLoop");
        if (mQuerySub != null) {
            mQuerySub.unsubscribe();
        }
    }

    private void cancelWindowTimer() {
        LogUtil.i(TAG, "cancelWindowTimer");
        if (mTimerSub != null) {
            mTimerSub.unsubscribe();
            mTimerSub = null;
        }
    }

    private void copyManualCode(String manualCode) {
        Context context = getContext();
        // Without a context, nothing is copied and no toast is shown.
        if (context == null) return;
        LogUtil.i(TAG, "copyManualCode");
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, manualCode));
        ToastUtils.showToast(context, getString(R.string.txt_copy));
    }

    private void initData() {
        LogUtil.i(TAG, "initData");
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((logic, deviceInfo) -> {
            // Only a gateway status carries the codes. A null info or any other status type leaves
            // the component unchanged.
            if (deviceInfo != null && deviceInfo.status instanceof GatewayDeviceStatus) {
                GatewayDeviceStatus status = (GatewayDeviceStatus) deviceInfo.status;
                mComponent.setManualCode(status.manualCode);
                mComponent.setQrCode(status.qrCode);
            }
        }));
    }

    private void jumpToMatterFaq() {
        LogUtil.i(TAG, "jumpToMatterFaq");
        // The full FAQ list is fetched first, and its result arguments are ignored. Only after
        // that is entry 129 looked up.
        FAQLoader.fetchAll(mLivedRef.createOneshotAction2((logic, s, faqBeans) -> {
            FAQLoader.getById(129, mLivedRef.createOneshotAction1((logic1, faqBeans1) -> {
                // An empty lookup only logs a warning and does not navigate.
                if (!faqBeans1.isEmpty()) {
                    realJumpToMatterFaq(faqBeans1.get(0));
                } else {
                    LogUtil.w(TAG, "matter faq not found.");
                }
            }));
        }));
    }

    private void openWindow(@Nullable final Action1<Boolean> callback) {
        LogUtil.i(TAG, "openWindow");
        // Polling and the countdown start before the open request answers, so both keep running
        // even if the request fails.
        startQueryLoop();
        startWindowTimer();
        MatterManager.openWindow(mDeviceId, mLivedRef.createOneshotAction1((logic, code) -> {
            // Code 0 is success. Any other code shows an error tip and reports false to the
            // callback.
            final boolean isSuccess = (code == 0);
            if (!isSuccess) ToastUtils.showErrorTip(getContext(), code);
            if (callback != null) {
                callback.call(isSuccess);
            }
        }));
    }

    private void realJumpToMatterFaq(@NonNull FAQBean faqBean) {
        LogUtil.i(TAG, "realJumpToMatterFaq");
        Intent intent = FAQDetailActivity.makeIntent(getContext(), faqBean);
        ActivityJumpUtils.startActivitySafely(getActivity(), intent);
    }

    private void saveQRCodeToMedia() {

    }

    private void setQrCodeInvalid() {
        LogUtil.i(TAG, "setQrCodeInvalid");
        cancelWindowTimer();
        cancelQueryLoop();
        mComponent.setQrCodeInvalid();
    }

    private void startQueryLoop() {
        LogUtil.i(TAG, "startQueryLoop");
        cancelQueryLoop();
        // First tick comes after 2 seconds, then every 2 seconds on the main scheduler. The fetch
        // passes a null callback, so each tick only triggers a status refresh.
        mQuerySub = Observable.interval(2L, 2L, TimeUnit.SECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createRepeatAction1((logic, i) -> {
                    DeviceManager.fetchDeviceStatus(TAG, mDeviceId, null);
                }));
    }

    private void startWindowTimer() {
        LogUtil.i(TAG, "startWindowTimer");
        cancelWindowTimer();
        // Trace: 15 is shown at once, then 14 after one minute, and so on down to 1 after fourteen
        // minutes. On the fifteenth tick the value reaches 0 and setQrCodeInvalid runs, which
        // cancels this timer and the poll.
        mWindowTime = 15;
        mComponent.setWindowTime(mWindowTime);
        mTimerSub = Observable.interval(1L, 1L, TimeUnit.MINUTES, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createRepeatAction1((logic, i) -> {
                    mWindowTime--;
                    if (mWindowTime > 0) {
                        mComponent.setWindowTime(mWindowTime);
                    } else {
                        setQrCodeInvalid();
                    }
                }));
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        // The cast relies on setupComponentType returning IMatterBindComponent.
        mComponent = (IMatterBindComponent) getComponent();
        mComponent.setOnViewListener(new IMatterBindComponent.OnViewListener() {
            @Override
            public void onCopyClick(String text) {
                copyManualCode(text);
            }
            @Override
            public void onDownloadClick() {
                saveQRCodeToMedia();
            }
            @Override
            public void onFaqClick() {
                jumpToMatterFaq();
            }
            @Override
            public void onRefreshQrCodeClick() {
                // Countdown and polling have already restarted inside openWindow whatever the
                // outcome; only the switch to the valid panel waits for success.
                openWindow(mLivedRef.createOneshotAction1((logic, isOk) -> {
                    if (isOk) mComponent.setQrCodeValid();
                }));
            }
        });
        // The first open passes no callback, so no panel visibility is changed here.
        openWindow(null);
        initData();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Both subscriptions are cancelled before the LivedRef is cleared, so no further ticks are
        // scheduled.
        cancelWindowTimer();
        cancelQueryLoop();
        mLivedRef.clear();
        super.onDestroy(owner);
    }
}
