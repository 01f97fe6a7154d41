/*
 * On its first start command the service initialises the IR SDK and fetches the account's IR
 * remotes. It then loads the remotes held locally by the SDK and builds the list of remote ids
 * that are not held locally. Those remotes are downloaded in parallel, and the service stops
 * itself once every download callback has returned. mRunning makes start commands that arrive
 * during a run do nothing.
 */
package com.meizu.smarthome.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.util.LogUtil;
import com.tiqiaa.remote.entity.Remote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Brings the IR remotes of the account onto this phone: every device-driven IR remote the account
 * has whose codes are not yet in the IR SDK's local database is downloaded into it, so the pages
 * can emit its keys right away. Started by the IR pages after the SDK is initialised; stops itself
 * when done.
 */
public class IrRemoteTransferService extends Service {
    private static final String TAG = "SM_IrRemoteTransferService";

    private boolean mRunning;

    public static void start(Context context) {
        try {
            // Any exception from startService is logged and not passed on, so callers never fail
            // here.
            context.startService(new Intent(context, IrRemoteTransferService.class));
        } catch (Exception e) {
            LogUtil.w(TAG, "start error: " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start command with no run in progress begins a run. START_NOT_STICKY means the
        // system does not restart the service if it is killed.
        if (!mRunning) {
            mRunning = true;
            IrdnaManager.initSdk(getApplicationContext());
            IrRemoteManager.getIrRemoteList(this::onAccountRemotes);
        }
        return START_NOT_STICKY;
    }

    private void onAccountRemotes(List<DeviceInfo> accountRemotes) {
        IrdnaManager.loadAllIrRemote(localRemotes -> {
            Set<String> localIds = new HashSet<>();
            for (Remote remote : localRemotes) {
                localIds.add(remote.getId());
            }
            List<String> missing = new ArrayList<>();
            for (DeviceInfo info : accountRemotes) {
                // Entries whose parsed id is empty are skipped. An id that several account entries
                // share is queued only once.
                String remoteId = IrRemoteManager.parseRealRemoteId(info.iotDeviceId);
                if (!TextUtils.isEmpty(remoteId) && !localIds.contains(remoteId) && !missing.contains(remoteId)) {
                    missing.add(remoteId);
                }
            }
            LogUtil.i(TAG, "account remotes=" + accountRemotes.size() + ", local=" + localIds.size()
                    + ", to transfer=" + missing);
            transfer(missing);
        });
    }

    private void transfer(List<String> remoteIds) {
        // When nothing is missing, the service stops at once.
        if (remoteIds.isEmpty()) {
            finish();
            return;
        }
        // Counts down once per download callback, whether or not it succeeded. With 3 ids, finish
        // runs after the third callback.
        AtomicInteger left = new AtomicInteger(remoteIds.size());
        for (String remoteId : remoteIds) {
            IrdnaManager.downloadRemote(remoteId, (code, remote) -> {
                LogUtil.i(TAG, "transfer remote " + remoteId + ": code=" + code + ", ok=" + (remote != null));
                if (left.decrementAndGet() == 0) {
                    finish();
                }
            });
        }
    }

    private void finish() {
        // Cleared so that a later start command begins a new run.
        mRunning = false;
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
