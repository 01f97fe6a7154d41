/*
 * Lists, renames and unbinds the remote controls bound to a mesh device. The list comes either
 * from the cached device status or, for devices that need a direct connection, from
 * RemoteMeshChannel. Lookups go through DeviceManager.getDeviceInfo. The connection path writes
 * its converted list back into info.status.rcList on the device's single-threaded queue, so later
 * cache reads see it. The key-index, full-list and connection paths normalize display names: a
 * missing or default switch name becomes the localized remote-control label, and longer names are
 * cut to RC_NAME_MAX_LEN. Callbacks carry an integer status code, 0 on success.
 */
package com.meizu.smarthome.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.RemoteControlBean;
import com.meizu.smarthome.iot.mesh.connect.channel.RemoteMeshChannel;
import com.meizu.smarthome.iot.mesh.connect.data.RemoteControlInfo;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Action2;

public final class RemoteControlManager {

    /**
     * Display names longer than this many characters are cut to this length by both name-fixing
     * paths.
     */
    public static final int RC_NAME_MAX_LEN = 15;

    public static final String CONTROLLER_T21JE = "T21JE";
    public static final String CONTROLLER_T21JC = "T21JC";

    private static final String TAG = "RemoteControlNameManager";

    /**
     * Gives code 21 when the device or its status is unknown. Devices that need a connection are
     * queried over the mesh channel, which also refreshes the cache. For the others, DeviceManager
     * fetches the status and this returns the fetched rcList with the fetch's code, or null when
     * the status is null. Only the connection branch reposts its result to the main thread here.
     */
    public static void fetchRemoteControls(String meshAddress, final Action2<Integer, List<RemoteControlBean>> callback) {
        DeviceManager.getDeviceInfo(meshAddress, info -> {
            if (info == null || info.status == null) {
                DeviceManager.runOnMain(i -> callback.call(21, null));
                return;
            }

            if (DeviceManager.isNeedConnect(info)) {
                getRemoteControlsByConnection(meshAddress, (i, list) -> {
                    DeviceManager.runOnMain(i1 -> {
                        if (callback != null) callback.call(i, list);
                    });
                });
            } else {
                DeviceManager.fetchDeviceStatus(TAG, meshAddress, (i, s) -> {
                    if (callback == null) return;
                    if (s == null) {
                        callback.call(i, null);
                    } else {
                        callback.call(i, s.rcList);
                    }
                });
            }
        });
    }

    public static void getRemoteControlsByKeyIndex(
            final Context context,
            String meshAddress,
            final int keyindex,
            final Action2<Integer, List<RemoteControlBean>> callback
    ) {
        // Works from the cached rcList only and never queries the device. An unknown device or an
        // empty cache gives code 0 with an empty list.
        DeviceManager.getDeviceInfo(meshAddress, info -> {
            List<RemoteControlBean> list;
            if (info == null
                    || info.status == null
                    || info.status.rcList == null
                    || info.status.rcList.isEmpty()
            ) {
                list = new ArrayList<>();
            } else {
                List<RemoteControlBean> list2 = info.status.rcList;
                List<RemoteControlBean> listMatched = new ArrayList<>();
                String name;
                // Names are rewritten in the cached beans themselves, including beans that do not
                // match, before filtering by selfIndex. An empty name is kept here, whereas
                // fixControllerName replaces it.
                for (RemoteControlBean remoteControlBean : list2) {
                    name = remoteControlBean.name;
                    if (name == null || "Meizu Switch".equals(name)) {
                        name = context.getString(R.string.txt_remote_control);
                    } else if (name.length() > RC_NAME_MAX_LEN) {
                        name = name.substring(0, RC_NAME_MAX_LEN);
                    }
                    remoteControlBean.name = name;
                    if (remoteControlBean.selfIndex == keyindex) {
                        listMatched.add(remoteControlBean);
                    }
                }
                list = listMatched;
            }
            DeviceManager.runOnMain(i -> callback.call(0, list));
        });
    }

    public static void getRemoteControls(
            final Context context,
            String meshAddress,
            final Action2<Integer, List<RemoteControlBean>> callback
    ) {
        // Returns the cached list object itself after fixing each name in place, so the caller
        // shares it with the status. Missing data gives code 0 with a new empty list.
        DeviceManager.getDeviceInfo(meshAddress, info -> {
            List<RemoteControlBean> list;
            if (info == null
                    || info.status == null
                    || info.status.rcList == null
                    || info.status.rcList.isEmpty()
            ) {
                list = new ArrayList<>();
            } else {
                list = info.status.rcList;
                for (RemoteControlBean remoteControlBean : list) {
                    remoteControlBean.name = fixControllerName(remoteControlBean.name);
                }
            }
            DeviceManager.runOnMain(i -> callback.call(0, list));
        });
    }

    /**
     * Null or empty names and the default switch name map to the localized remote-control label,
     * and a 20-character name comes back as its first 15.
     */
    private static String fixControllerName(String name) {
        if (TextUtils.isEmpty(name) || "Meizu Switch".equals(name)) {
            return StringUtil.getString(R.string.txt_remote_control);
        } else if (name.length() > RC_NAME_MAX_LEN) {
            return name.substring(0, RC_NAME_MAX_LEN);
        } else {
            return name;
        }
    }

    private static void getRemoteControlsByConnection(String meshAddress, final Action2<Integer, List<RemoteControlBean>> callback) {
        // Converts each RemoteControlInfo to a bean, taking keyindex from the bind key index. It
        // then stores the new list as info.status.rcList on the device's queue and reports code 0
        // on the main thread. A null list from the channel reports code 5 and leaves the cache
        // untouched. When the device is no longer known, the callback is still sent and only the
        // cache write is skipped.
        RemoteMeshChannel.getRcListProperty(new IInfoCallback() {
            
            @Override
            public void onGetRcList(int i, List<RemoteControlInfo> list) {
                if (list == null) {
                    DeviceManager.runOnMain(i1 -> {
                        if (callback != null) callback.call(5, null);
                    });
                    return;
                }
                List<RemoteControlBean> resultList = new ArrayList<>();
                for (int i2 = 0; i2 < list.size(); i2++) {
                    RemoteControlInfo remoteControlInfo = list.get(i2);
                    RemoteControlBean remoteControlBean = new RemoteControlBean();
                    remoteControlBean.name = fixControllerName(remoteControlInfo.getName());
                    remoteControlBean.address = remoteControlInfo.getAddress();
                    remoteControlBean.version = remoteControlInfo.getVersion();
                    remoteControlBean.timestamp = remoteControlInfo.getTimestamp();
                    remoteControlBean.bindIndex = remoteControlInfo.getBindIndex();
                    remoteControlBean.selfIndex = remoteControlInfo.getSelfIndex();
                    remoteControlBean.keyindex = remoteControlInfo.getBindKeyIndex();
                    remoteControlBean.keycount = remoteControlInfo.getKeyCount();
                    resultList.add(remoteControlBean);
                }

                DeviceManager.runSingleThreaded(meshAddress, info -> {
                    if (info != null && info.status != null) {
                        info.status.rcList = resultList;
                    }
                    DeviceManager.runOnMain(i13 -> {
                        if (callback != null) callback.call(0, resultList);
                    });
                });
            }
        });
    }

    public static void setRemoteControlName(
            String meshAddress,
            final String rcAddress,
            final int rcVersion,
            String newName,
            final Action1<Integer> callback
    ) {
        // Needs a saved account token; without one, the callback gets code 2 at once on the
        // calling thread. An unknown device gives code 21. Otherwise the cloud request runs on the
        // IO scheduler, and the converted result code, or the code mapped from its exception, is
        // posted to the main thread.
        String userToken = FlymeAccountManager.getSavedToken();
        if (userToken == null || userToken.isEmpty()) {
            Log.w(TAG, "setRemoteControlName not login");
            callback.call(2);
            return;
        }
        DeviceManager.getDeviceInfo(meshAddress, info -> {
            if (info == null) {
                DeviceManager.runOnMain(i -> callback.call(21));
                return;
            }
            NetRequest.iotSetRemoteControlName(userToken, newName, rcAddress, info.iotDeviceId, info.deviceType, meshAddress, rcVersion)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.IOSingle.GET)
                .subscribe(
                        iotCommandResult -> {
                            int i = DeviceManager.convertIotErrorCode(iotCommandResult);
                            DeviceManager.runOnMain(i1 -> callback.call(i));
                        },
                        throwable -> {
                            Log.e(TAG, "setRemoteControlName error: ", throwable);
                            DeviceManager.runOnMain(i -> callback.call(DeviceManager.errorCodeForException(throwable)));
                        }
                );
        });
    }

    public static void unbindRemoteControl(
            String iotDeviceId, String meshAddress, String name, String address, String bleAddress,
            int rcIndex, int keyIndex, boolean canConnect, final Action1<Integer> callback
    ) {
        // Devices that can be reached directly unbind over the mesh channel and report 0 once the
        // channel calls onUnbindRcList. The others go through DeviceManager's unbind with the
        // device id and both addresses.
        if (canConnect) {
            RemoteMeshChannel.unbindRemoteControl(name, rcIndex, keyIndex, new IControlCallback() {
                
                @Override
                public void onUnbindRcList() {
                    DeviceManager.runOnMain(i -> {
                        if (callback != null) callback.call(0);
                    });
                }
            });
        } else {
            DeviceManager.unbindRemoteControl(iotDeviceId, meshAddress, name, address, bleAddress, rcIndex, keyIndex, callback);
        }
    }
}
