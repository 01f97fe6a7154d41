/*
 * Adapts a two-argument RxJava callback to the OTA progress handler in SingleOTAManager. The
 * constructor captures a fixed set of values and holders, and each call forwards all of them to
 * SingleOTAManager.onProgressResponse, followed by the two incoming arguments cast to Integer. The
 * atomic holders, the list and the counters array are stored by reference, never copied, so
 * updates made through them are visible to every other holder of the same objects.
 */
package com.meizu.smarthome.manager.ota;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.OtaInfoBean;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import rx.functions.Action0;
import rx.functions.Action2;

public final class StatusCallbackAction implements Action2 {
    public final SingleOTAManager otaManager;
    public final AtomicBoolean doneFlag;
    public final int mode;
    public final Action0 onComplete;
    public final AtomicReference infoRef;
    public final OtaInfoBean newestInfo;
    public final OTAManager.UpdateStatusInfo statusInfo;
    public final DeviceInfo deviceInfo;
    public final String deviceId;
    public final AtomicLong elapsedRef;
    public final long startTime;
    public final ArrayList pendingList;
    public final AtomicReference statusRef;
    /**
     * Stored as the caller's array instance, so writes into its rows made by the progress handler
     * persist across calls and are seen by the caller.
     */
    public final int[][] counters;

    public StatusCallbackAction(SingleOTAManager manager,
                         AtomicBoolean done,
                         int mode,
                         Action0 callback,
                         AtomicReference info,
                         OtaInfoBean newestVersion,
                         OTAManager.UpdateStatusInfo updateInfo,
                         DeviceInfo deviceInfo,
                         String targetDeviceId,
                         AtomicLong elapsed,
                         long startTime,
                         ArrayList pending,
                         AtomicReference status,
                         int[][] counters) {
        this.otaManager = manager;
        this.doneFlag = done;
        this.mode = mode;
        this.onComplete = callback;
        this.infoRef = info;
        this.newestInfo = newestVersion;
        this.statusInfo = updateInfo;
        this.deviceInfo = deviceInfo;
        this.deviceId = targetDeviceId;
        this.elapsedRef = elapsed;
        this.startTime = startTime;
        this.pendingList = pending;
        this.statusRef = status;
        this.counters = counters;
    }

    /**
     * The first argument becomes the handler's code and the second its progress. Both are cast to
     * Integer before forwarding, so any other argument type throws ClassCastException and the
     * handler is never reached. A null passes the cast unchanged.
     */
    @Override
    public final void call(Object code, Object progress) {
        // Arguments are passed in the same order as the constructor parameters, with the two casts
        // last; reordering the fields here would silently swap values of the same type, such as
        // the two AtomicReference holders.
        SingleOTAManager.onProgressResponse(
                this.otaManager,
                this.doneFlag,
                this.mode,
                this.onComplete,
                this.infoRef,
                this.newestInfo,
                this.statusInfo,
                this.deviceInfo,
                this.deviceId,
                this.elapsedRef,
                this.startTime,
                this.pendingList,
                this.statusRef,
                this.counters,
                (Integer) code,
                (Integer) progress
        );
    }
}
