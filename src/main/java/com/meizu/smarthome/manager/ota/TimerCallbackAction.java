/*
 * Adapts a one-argument RxJava callback, receiving a Long tick as a timer would emit, to the
 * download-progress poll in SingleOTAManager. The constructor fixes the device id, target version
 * text, start time, retry count and version and device info. Each call passes all of these, plus
 * the shared atomic holders, list and counters array, to SingleOTAManager.pollDownloadProgress,
 * ending with the tick. Because the holders are kept by reference, state that one poll writes into
 * them, such as the done flag or stored code, time and value, is what the next poll reads. That is
 * how repeated ticks carry progress forward.
 */
package com.meizu.smarthome.manager.ota;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.functions.Action1;

public final class TimerCallbackAction implements Action1 {
    public final SingleOTAManager otaManager;
    public final AtomicReference resultRef;
    public final AtomicLong elapsedRef;
    public final long startTime;
    public final ArrayList pendingList;
    /**
     * Captured once at construction, so the same retry count is passed on every tick; a changed
     * limit needs a new action instance.
     */
    public final int retryCount;
    public final AtomicBoolean doneFlag;
    public final String deviceId;
    public final String versionText;
    public final OtaInfoBean newestInfo;
    public final OTAManager.UpdateStatusInfo statusInfo;
    public final DeviceInfo deviceInfo;
    /**
     * codeRef, timeRef and valueRef are mutable holders that outlive a single call, letting
     * successive polls compare against what the previous poll stored.
     */
    public final AtomicInteger codeRef;
    public final AtomicLong timeRef;
    public final AtomicReference valueRef;
    public final int[][] counters;

    public TimerCallbackAction(SingleOTAManager manager,
                        AtomicReference result,
                        AtomicLong elapsed,
                        long start,
                        ArrayList pending,
                        int retries,
                        AtomicBoolean done,
                        String targetDeviceId,
                        String targetVersion,
                        OtaInfoBean newestVersion,
                        OTAManager.UpdateStatusInfo updateInfo,
                        DeviceInfo deviceInfo,
                        AtomicInteger code,
                        AtomicLong time,
                        AtomicReference value,
                        int[][] counters) {
        this.otaManager = manager;
        this.resultRef = result;
        this.elapsedRef = elapsed;
        this.startTime = start;
        this.pendingList = pending;
        this.retryCount = retries;
        this.doneFlag = done;
        this.deviceId = targetDeviceId;
        this.versionText = targetVersion;
        this.newestInfo = newestVersion;
        this.statusInfo = updateInfo;
        this.deviceInfo = deviceInfo;
        this.codeRef = code;
        this.timeRef = time;
        this.valueRef = value;
        this.counters = counters;
    }

    /**
     * The tick is cast to Long, so a non-Long argument throws ClassCastException before the poll
     * runs. It is passed on as the final argument.
     */
    @Override
    public final void call(Object tick) {
        SingleOTAManager.pollDownloadProgress(
                this.otaManager,
                this.resultRef,
                this.elapsedRef,
                this.startTime,
                this.pendingList,
                this.retryCount,
                this.doneFlag,
                this.deviceId,
                this.versionText,
                this.newestInfo,
                this.statusInfo,
                this.deviceInfo,
                this.codeRef,
                this.timeRef,
                this.valueRef,
                this.counters,
                (Long) tick
        );
    }
}
