/*
 * Runs as a foreground service that hands out a binder through which client apps send Bundle
 * requests. handleRequest chooses work by the "action" string: connecting, scanning, writing PDUs,
 * companion records, QR codes and a key-value cache, all through the shared MLinkManager2, with
 * results written into the caller's callbackData Bundle. Link events come back through
 * managerListener, which records per-node nearby state in nodeStates, forwards state and data to
 * every client, and reconciles sync PDUs with PduSyncManager by timestamp. onCreate builds the
 * collaborators and then calls initDeviceRole, or schedules it when a non-phone node has no
 * telephony id yet. onDestroy tears all of this down and ends the process.
 */
package com.meizu.android.mlink.impl;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PatternMatcher;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.meizu.android.mlink.impl.sync.PduSyncManager;
import com.meizu.android.mlink.proto.base.ProtoHolder;
import com.meizu.android.mlink.proto.v1_6.LightProto;
import com.meizu.android.mlink.proto.v1_6.WatchProto;
import com.meizu.mlink.NodeProtos;
import com.meizu.mlink.companion.Companion;
import com.meizu.mlink.companion.CompanionManager;
import com.meizu.mlink.companion.bonder.ForeverBluetoothBonder;
import com.meizu.mlink.companion.db.CompanionDatabase;
import com.meizu.mlink.companion.util.CompanionUtil;
import com.meizu.mlink.companion.util.QrCodeFactory;
import com.meizu.mlink.internal.PduProtos;
import com.meizu.mlink.sdk.BluetoothState;
import com.meizu.mlink.sdk.IDeviceScanCallback;
import com.meizu.mlink.sdk.MLinkDevice;
import com.meizu.mlink.sdk.scheme.PduUtils;
import com.meizu.mlink.transport.BaseDevice;
import com.meizu.mlink.transport.TransferDownloadState;
import com.meizu.mlink.transport.TransferUploadState;
import com.meizu.mlink.transport.callback.IDeviceFoundCallback;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import timber.log.Timber;

/**
 * Implements Handler.Callback so that messages posted to the main-looper handler created in
 * onCreate, such as the delayed 8001 retry, arrive in handleMessage.
 */
public class MLinkService extends Service implements Handler.Callback {
    public DataDirectionNotifier dataDirectionNotifier;
    public TransferUploadState uploadState;
    public TransferDownloadState downloadState;
    public Handler handler;
    public MessageDispatcher messageDispatcher;
    public CallerAuthorizer callerAuthorizer;
    /**
     * Client message callbacks keyed by caller pid; a second addCallback from the same pid
     * replaces the first, and notifyAllClients drops entries whose process has died.
     */
    public ConcurrentHashMap<Integer, ServiceCallbacks> clientCallbacks = new ConcurrentHashMap<>();
    /**
     * Node id to nearby flag, true only when the last reported link state for that node was 2;
     * isNodeNearby reads it and every device list sets its nearby flag from it.
     */
    public final ConcurrentHashMap<String, Boolean> nodeStates = new ConcurrentHashMap<>();
    /**
     * One scan callback per pid; the startScanner callback looks the entry up at each event, so
     * removing it on stopScanner silences that client even if scanning continues.
     */
    public ConcurrentHashMap<Integer, IDeviceScanCallback> scanCallbacks = new ConcurrentHashMap<>();
    /**
     * Created once per process in onCreate with double-checked locking; volatile makes the fully
     * constructed manager visible to binder threads that read it in handleRequest.
     */
    public static volatile MLinkManager2 sharedManager; //mLinkManager 单例
    /**
     * Holds every subscription made in initDeviceRole so onDestroy can dispose them together.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    public PduSyncManager syncManager;
    /**
     * Stays null until initDeviceRole runs, which may be five seconds after onCreate on a
     * non-phone node, so onDestroy checks it before use.
     */
    public ForeverBluetoothBonder bonder;


    @Override
    public void onCreate() {

        super.onCreate();

        //初始化Logger
        Timber.plant(new Timber.DebugTree());
        // Initializes the shared BluetoothState with this context; isNodeNearby later uses the
        // no-argument getInstance.
        BluetoothState.getInstance(this);


        //开启系统前台进程
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification must name an existing channel, so the channel is
            // created before the builder refers to its id.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("music_controller", "mlink", NotificationManager.IMPORTANCE_MIN);
            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, "music_controller").build();
            // Notification id 1 keeps the service in the foreground for as long as it runs;
            // stopForeground in onDestroy removes it.
            startForeground(1, notification);
        } else {
            // Before Android O there are no channels, so the builder takes no channel id.
            Notification notification = new NotificationCompat.Builder(this).build();
            startForeground(1, notification);
        }
        // Creates the database singleton with the application context before CompanionManager is
        // used below and in getLocalNodeType.
        CompanionDatabase.getInstance(getApplicationContext());
        callerAuthorizer = new CallerAuthorizer(this);

        dataDirectionNotifier = new DataDirectionNotifier();
        messageDispatcher = new MessageDispatcher(this);
        syncManager = new PduSyncManager(this);

        // The outer check skips the lock once the manager exists; the inner check stops two
        // threads that both saw null from creating two managers.
        if (null == sharedManager) {
            synchronized (MLinkService.class) {
                if (null == sharedManager) {
                    sharedManager = new MLinkManager2(getApplicationContext());
                }
            }
        }
        uploadState = new TransferUploadState(false);
        downloadState = new TransferDownloadState(false);
        // The handler must exist before the telephony check, because a not-ready node posts the
        // delayed retry through it.
        handler = new Handler(Looper.getMainLooper(), this);
        boolean isPhoneNode = getLocalNodeType() == NodeProtos.NodeType.PHONE;
        if (!isPhoneNode) {
            boolean isReady = false;
            String imei = "";
            // Reads the device id: getImei from Android O, getDeviceId before it. Without the
            // phone permission a SecurityException is caught and the id stays empty, which counts
            // as not ready.
            TelephonyManager mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
            if (mTelephonyManager != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imei = mTelephonyManager.getImei();
                    } else {
                        imei = mTelephonyManager.getDeviceId();
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            // A null or empty id means not ready; for example a denied permission leaves "" here,
            // isReady stays false and initDeviceRole is retried once after 5000 ms, and that retry
            // does not repeat this check.
            if (imei != null && imei.length() > 0) {
                isReady = true;
            }
            if (!isReady) {
                //电话模块未就绪，5 秒后重新初始化设备角色
                handler.sendEmptyMessageDelayed(8001, 5000);
                return;
            }
        }
        // Phone nodes skip the telephony check and set up their role at once.
        initDeviceRole();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: foreground state, bonder registration, stream subscriptions, scan
        // callbacks, then every link in the shared manager.
        stopForeground(true);
        if (bonder != null) {
            bonder.unregisterMe();
        }
        // Clearing disposes the companion and data-direction subscriptions, so no callback from
        // initDeviceRole runs after this point.
        disposables.clear();
        scanCallbacks.clear();
        if (null != sharedManager) {
            sharedManager.stopAll();
        }
        // Completing the subject ends the data-direction stream for any remaining observer.
        dataDirectionNotifier.subject.onComplete();
        MessageDispatcher dispatcher = messageDispatcher;
        // Unregisters the dispatcher's broadcast receiver, then empties its filters and receivers
        // under the same lock that registerReceiver holds while adding them.
        dispatcher.context.unregisterReceiver(dispatcher.broadcastReceiver);
        synchronized (dispatcher.lock) {
            dispatcher.filters.clear();
            dispatcher.receivers.clear();
        }
        dispatcher.cache.clear();
        CompanionManager.clearInstance();
        CompanionDatabase.clearInstance();
        Timber.tag("MLinkService").d("onDestroy");
        BluetoothState.releaseInstance();
        // Killing the process ends everything, statics included, so sharedManager and the
        // singletons cleared above start fresh on the next launch.
        Process.killProcess(Process.myPid());
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Timber.tag("MLinkService").d("onBind");
        // Every bind receives the same binder instance; clients identify themselves by the pid
        // they pass in each call.
        return binder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the default start behaviour; all work comes through the binder, not through start
        // intents.
        return super.onStartCommand(intent, flags, startId);
    }


    //客户端调用服务端的方法
    public final IBinder binder = new MLinkServiceProxy.ServiceBinderStub() {
        //通过这个设置调用回调
        @Override
        public void addCallback(int pid, ServiceCallbacks callbacks) {
            // Registering again with the same pid replaces that pid's earlier callback.
            clientCallbacks.put(pid, callbacks);
            Timber.tag("MLinkService").d("addCallback: " + callbacks);
        }

        //注册广播的回调
        @Override
        public void registerReceiver(int receiverPid, IntentFilter filter, ServiceCallbacks callbacks) throws RemoteException {
            // Filter and callback are stored under dispatcher.lock, so onDestroy's clear cannot
            // interleave and a filter is never stored without its callback; the path loop only
            // logs.
            MessageDispatcher dispatcher = messageDispatcher;
            if (filter != null && callbacks != null) {
                synchronized (dispatcher.lock) {
                    Timber.tag("MLinkDispatcher").d("Register PduReceiver callback: %s", receiverPid);
                    if (filter.countDataPaths() > 0) {
                        int size = filter.countDataPaths();
                        for (int i = 0; i < size; i++) {
                            Timber.tag("MLinkDispatcher").d("receiver " + receiverPid + " has path " + filter.getDataPath(i));
                        }
                    }
                    dispatcher.filters.put(receiverPid, filter);
                    dispatcher.receivers.put(receiverPid, callbacks);
                }
            } else {
                Timber.tag("MLinkDispatcher").e("Null filter or callback should not be registered.");
            }
            // Runs after the lock is released; it returns at once for a null filter or a filter
            // without the PDU_SYNC action.
            syncIfRequested(filter, callbacks);
        }

        //消息处理，消息分类发送
        @Override
        public void sendRequest(Bundle args, Bundle callbackData) {
            //权限认证
            CallerAuthorizer authorizer = callerAuthorizer;
            // Counting only happens once more than 60000 ms have passed since lastCheckTime.
            // Starting from a count of 0, calls raise it to 11, and the next call resets it,
            // restarts the window and looks up the calling process.
            long currentTime = System.currentTimeMillis();
            if (currentTime - authorizer.lastCheckTime > 60000L) {
                int count = authorizer.requestCount;
                if (count > 10) {
                    authorizer.requestCount = 0;
                    authorizer.lastCheckTime = currentTime;
                    // getCallingPid is read inside the binder call, so it names the client process
                    // that sent this request.
                    int callingPid = Binder.getCallingPid();
                    String processName = "";
                    for (ActivityManager.RunningAppProcessInfo info : authorizer.activityManager.getRunningAppProcesses()) {
                        if (info.pid == callingPid) {
                            processName = info.processName;
                            break;
                        }
                    }
                    //去掉子进程后缀
                    if (!TextUtils.isEmpty(processName)) {
                        // Strips the sub-process suffix so all processes of one app share one key
                        // entry, for example "com.example.app:remote" becomes "com.example.app".
                        int colonIndex = processName.indexOf(':');
                        if (colonIndex != -1) {
                            processName = processName.substring(0, colonIndex);
                        }
                    }
                    Timber.tag("MLinkAuthorizer").e("authorizer authing " + processName);
                    String requestAction = args.getString("action");
                    // An "action.auth" request with a non-empty key and a known process name
                    // stores or overwrites that process's key.
                    if ("action.auth".equals(requestAction)) {
                        String appKey = args.getString("key.auth", "");
                        if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(processName)) {
                            Timber.tag("MLinkAuthorizer").d("add app key for " + processName);
                            authorizer.appKeys.put(processName, appKey);
                        }
                    }
                    Timber.tag("MLinkAuthorizer").d("Checking permission for " + processName + " accessing " + requestAction);
                    String grantedKey = authorizer.appKeys.getOrDefault(processName, "");
                } else {
                    count++;
                    authorizer.requestCount = count;
                }
            }
            // The request is handled on every path through the checks above.
            handleRequest(args, callbackData);
        }

        //设置扫描回调
        @Override
        public void addScanCallback(int pid, IDeviceScanCallback callbacks) {
            scanCallbacks.put(pid, callbacks);
            Timber.tag("MLinkService").d("addScanCallback: " + callbacks);
        }

        //同步msg消息队列
        private void syncOnRegister(IntentFilter filter, ServiceCallbacks callbacks) {

            // Replays saved sync state: for each data path in the filter, the last PDU stored for
            // that exact path string is sent to this one client as a "data" bundle, the same shape
            // onRead sends to all clients.
            if (filter != null && filter.countDataPaths() > 0) {

                int size = filter.countDataPaths();

                for (int i = 0; i < size; i++) {
                    PatternMatcher dataPath = filter.getDataPath(i);
                    String path = dataPath.getPath();

                    Timber.tag("MLinkService").d("sync path %s to given SyncPduReceiver ", path);

                    AbstractMessageLite syncMessage = syncManager.getPdu(path);
                    // Paths with nothing saved are skipped, so a filter whose paths have never
                    // synced delivers nothing.
                    if (syncMessage == null) {
                        continue;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("type", "data");
                    bundle.putByteArray("data", syncMessage.toByteArray());
                    // A failed delivery is only logged; the remaining paths are still tried.
                    boolean success = messageDispatcher.deliver(callbacks, bundle);

                    if (!success) {
                        Timber.tag("MLinkService").d("sync on register %s error", path);
                    } else {
                        Timber.tag("MLinkService").d("sync on register %s ", path);
                    }
                }
            }

        }

        @Override
        public void unregisterReceiver(int receiverPid) throws RemoteException {
            // Removes the receiver registered for this pid from the dispatcher.
            messageDispatcher.removeReceiver(receiverPid);
        }

        public final void syncIfRequested(IntentFilter filter, ServiceCallbacks callbacks) {
            if (filter != null && filter.hasAction("com.meizu.mlink.PDU_SYNC")) {
                // Runs on the dispatcher's executor, so the binder call returns before the replay
                // deliveries happen.
                messageDispatcher.execute(() -> syncOnRegister(filter, callbacks));
            }
        }
    };


    /**
     * Reads "action", "appId" (the caller pid, used to find scan callbacks) and "deviceID". An
     * empty or missing action returns with callbackData untouched, and any unmatched action does
     * nothing.
     */
    public final void handleRequest(Bundle args, Bundle callbackData) {
        final String action = args.getString("action");
        int pid = args.getInt("appId");
        String addressOrId = args.getString("deviceID");
        Timber.tag("MLinkService").d("handleRequest: " + action + " from app: " + pid);
        Timber.tag("MLinkService").d("handleRequest: " + action + " from dev: " + addressOrId);

        if (TextUtils.isEmpty(action)) {
            return;
        }

        switch (action) {
            case "startPeripheral": {
                sharedManager.startPeripheral(managerListener);
                break;
            }
            case "connectDevice": {
                // With no device entry, or one whose central side has not started, the manager
                // starts central mode for the id instead; otherwise the retry count is reset to 0
                // before a fresh connect.
                MLinkManager2.DeviceEntry entity = sharedManager.devices.get(addressOrId);
                if (null == entity || !entity.link.isCentralStarted()) {
                    sharedManager.startCentral(addressOrId, managerListener);
                    break;
                }
                sharedManager.connectionController.retryCount = 0;
                sharedManager.connectionController.connect(addressOrId);
                break;
            }
            case "connect": {
                // Unlike connectDevice, this reads the target from the "address" key, not
                // "deviceID".
                String address = args.getString("address");
                sharedManager.connectionController.retryCount = 0;
                sharedManager.connectionController.connect(address);
                break;
            }
            case "checkDevice": {
                callbackData.putBoolean("hasDevice", sharedManager.hasDevice(addressOrId));
                break;
            }
            case "isAvailable": {
                // True only when Bluetooth is on and nodeStates marks the node as connected; "*"
                // asks whether any node is.
                callbackData.putBoolean("isAvailable", isNodeNearby(addressOrId));
                break;
            }
            case "WRITE": {
                byte[] data = args.getByteArray("data");
                // Priority defaults to 1 when the caller sends none.
                int writePriority = args.getInt("writePriority", 1);
                PduProtos.Pdu pdu;
                try {
                    // Bytes that do not parse as a PDU are written raw to the "deviceID" target
                    // and the manager's result code is returned; parsed PDUs are sent to their own
                    // node id instead.
                    pdu = PduProtos.Pdu.parseFrom(data);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    callbackData.putInt("resultCode", sharedManager.write(addressOrId, data, writePriority));
                    return;
                }
                if (null == pdu) {
                    callbackData.putInt("resultCode", -400);
                    return;
                }
                Timber.tag("MLinkService").d("write message: %s", PduUtils.toUriStringWithoutData(pdu));
                String dstId = pdu.getNodeId();

                //sync 消息处理
                if (syncManager.isSyncPdu(pdu)) {
                    Timber.tag("MLinkService").d("sync message: %s", PduUtils.toUriStringWithoutData(pdu));

                    PduProtos.Pdu lastPdu;

                    if (pdu.hasData()) {
                        Timber.tag("SyncService").d("update pdu %s", pdu.getPath());
                        //新时间戳必须大于本地已存的时间戳
                        long lastTime = syncManager.getTimestamp(syncManager.getPdu(pdu.getPath()));
                        long currentTime = System.currentTimeMillis();
                        if (currentTime > lastTime) {
                            lastPdu = syncManager.withTimestamp(pdu, currentTime);
                        } else {
                            lastPdu = syncManager.withTimestamp(pdu, lastTime + 1L);
                        }
                        syncManager.save(lastPdu);

                        String localId = CompanionManager.getInstance(getApplicationContext()).getLocalCompanion().getCompanionId();

                        // The outgoing PDU is the caller's PDU with the saved query map and data
                        // applied, and it is dispatched locally under the local companion id so
                        // receivers on this node see the update too.
                        PduProtos.Pdu.Builder queryBuilder = pdu.toBuilder();

                        if (null != lastPdu.getQueryMap()) {
                            queryBuilder.putAllQuery(lastPdu.getQueryMap());
                        }

                        if (null != lastPdu.getData()) {
                            queryBuilder.setData(lastPdu.getData());
                        }

                        PduProtos.Pdu localPdu = queryBuilder.build();

                        messageDispatcher.dispatchPdu(localId, localPdu);

                        // The rewritten bytes, not the caller's original bytes, are what get
                        // written to the destination.
                        data = localPdu.toByteArray();

                    } else {
                        // For a query, a saved PDU for the same path supplies the data and its
                        // query entries; without a saved copy the original bytes are sent
                        // unchanged.
                        lastPdu = syncManager.getPdu(pdu.getPath());
                        if (null != lastPdu) {
                            Any any = lastPdu.getData();
                            if (null != any) {
                                PduProtos.Pdu queryPdu = pdu.toBuilder().setData(lastPdu.getData()).build();
                                queryPdu.toByteArray();

                                PduProtos.Pdu.Builder queryBuilder = queryPdu.toBuilder();
                                if (null != lastPdu.getQueryMap()) {
                                    queryBuilder.putAllQuery(lastPdu.getQueryMap());
                                }
                                queryBuilder.setData(any);

                                data = queryBuilder.build().toByteArray();
                            }
                        }
                    }
                }

                // -404 is returned when the PDU names no destination node; -400 is returned above
                // when parsing yields null.
                int resultCode = -404;
                if (!TextUtils.isEmpty(dstId)) {
                    resultCode = sharedManager.write(dstId, data, writePriority);
                }
                callbackData.putInt("resultCode", resultCode);
                break;
            }
            case "disconnect": {
                sharedManager.connectionController.disconnect(addressOrId);
                break;
            }
            case "disconnect_all": {
                MLinkManager2 mLinkManager = sharedManager;
                // Iterates over a copy of the registry values, because disconnecting may change
                // the registry during the loop; null entries are skipped.
                for (BaseDevice device : new ArrayList<>(mLinkManager.connectionController.deviceRegistry.devices.values())) {
                    if (device == null) {
                        continue;
                    }
                    mLinkManager.connectionController.disconnect(device.getId());
                }
                break;
            }
            case "stopScanner": {
                Timber.tag("MLinkService").d("stopScan");
                // The scanner is created lazily by startScanner, so it may still be null here; the
                // pid's scan callback is removed in either case.
                BleScanner scanner = sharedManager.scanner;
                if (scanner == null) {
                    Timber.tag("mLinkPipeMgr").d("stopScan, not start yet");
                } else {
                    scanner.stopScan(null);
                }
                scanCallbacks.remove(pid);
                break;
            }
            case "startScanner": {
                MLinkManager2 mLinkManager = sharedManager;
                // Turns each found transport device into an MLinkDevice with its nearby flag, RSSI
                // and raw bytes, and forwards it to the scan callback registered for this pid at
                // the moment of the event; exceptions from the client are caught so scanning
                // continues.
                IDeviceFoundCallback callback = new IDeviceFoundCallback() {
                    @Override
                    public void onDeviceFound(BaseDevice device) {
                        MLinkDevice mLinkDevice = new MLinkDevice(device.getId(), device.getType(), device.getAddress(), device.getName());
                        mLinkDevice.setNearby(isNodeNearby(device.getId()));
                        mLinkDevice.setRssi(device.getRssi());
                        mLinkDevice.setBytes(device.getBytes());
                        ProtoHolder protoHolder = device.getProto();
                        if (protoHolder != null) {
                            if (device.getType() == 2098956) {
                                WatchProto watchProto = (WatchProto) protoHolder;
                            } else if (device.getType() == -16777215) {
                                LightProto lightProto = (LightProto) protoHolder;
                                if (null != lightProto.getSkuProto()) {
                                    // The bonded flag is bit 0x4 of the SKU flags: flags 0x6 give
                                    // true, 0x3 give false.
                                    mLinkDevice.setBonded((lightProto.getSkuProto().flags & 0x4) != 0);
                                }
                            }
                        }
                        try {
                            Timber.tag("MLinkService").d("onDeviceFound:  address: " + mLinkDevice.getBrAddress());
                            if (scanCallbacks.get(pid) != null) {
                                scanCallbacks.get(pid).onDeviceFound(mLinkDevice);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int error, String message) {
                        try {
                            Timber.tag("MLinkService").d("onError:  code: " + message);
                            if (scanCallbacks.get(pid) != null) {
                                scanCallbacks.get(pid).onGetError(error, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTimeout() {
                        try {
                            Timber.tag("MLinkService").d("onScanTimeout");
                            if (scanCallbacks.get(pid) != null) {
                                scanCallbacks.get(pid).onTimeout();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // A missing "timeout_mills" reads as 0, which falls back to 12000 ms, as does any
                // negative value.
                int scanTime = args.getInt("timeout_mills");
                if (mLinkManager.scanner == null) {
                    // One scanner is kept on the shared manager and reused by later scans and by
                    // stopScanner.
                    mLinkManager.scanner = new BleScanner(getApplicationContext());
                }
                BleScanner scanner = mLinkManager.scanner;
                //未指定超时则默认 12 秒
                if (scanTime > 0) {
                    Timber.tag("AndroidBleScanner").i("setScanForDeviceTimeout " + scanTime);
                } else {
                    scanTime = 12000;
                }
                scanner.scanTimeout = scanTime;
                // The adapter connects the scanner's callback to this device-found callback
                // through the manager.
                mLinkManager.scanner.startScan(new ScanCallbackAdapter(mLinkManager, callback));
                break;
            }
            case "startCentral": {
                sharedManager.startCentral(addressOrId, managerListener);
                break;
            }
            case "action.encode_for_qrcode_string": {
                String content = args.getString("key.app_link", "");

                if (!TextUtils.isEmpty(content)) {
                    // An empty or missing link leaves the result key unset, so the caller receives
                    // no string.
                    callbackData.putString("key.app_link", QrCodeFactory.encode(MLinkService.this, content));
                }
                break;
            }
            case "action.decode_from_qrcode_string": {
                String content = args.getString("key.app_link", "");
                if (!TextUtils.isEmpty(content)) {
                    // Decodes the QR content into a companion, converts it to a device and sets
                    // its nearby flag from current link state.
                    MLinkDevice device = CompanionUtil.toDevice(QrCodeFactory.decode(content));
                    device.setNearby(isNodeNearby(device.getId()));
                    callbackData.putParcelable("key.device", device);
                }
                break;
            }
            case "remove_remote_companion": {
                String deviceID = args.getString("deviceID");
                if (!TextUtils.isEmpty(addressOrId)) {
                    // The record is removed asynchronously, so a companion list read right after
                    // may still contain it.
                    CompanionManager.getInstance(MLinkService.this).removeRemoteCompanionAsync(deviceID);
                }
                break;
            }
            case "get_remote_companions": {
                // peek sets each device's nearby flag in place; the result is collected into an
                // ArrayList because putParcelableArrayList needs that type.
                List<MLinkDevice> remoteCompanions = CompanionManager.getInstance(MLinkService.this).getRemoteMLinkDevices();
                ArrayList<MLinkDevice> bondedCompanions = remoteCompanions.stream()
                        .peek(this::updateNearby)
                        .collect(Collectors.toCollection(ArrayList::new));
                callbackData.putParcelableArrayList("key_remote_companions", bondedCompanions);
                break;
            }
            case "get_local_companion": {
                MLinkDevice localMLinkDevice = CompanionUtil.toDevice(CompanionManager.getInstance(this).getLocalCompanion());
                callbackData.putParcelable("key_local_companion", localMLinkDevice);
                break;
            }
            case "save_remote_companion": {
                // The Bundle arrives from another process, so the class loader must be set before
                // the MLinkDevice Parcelable can be read.
                args.setClassLoader(MLinkService.class.getClassLoader());
                MLinkDevice mLinkDevice = args.getParcelable("key_remote_companion");
                if (null != mLinkDevice) {
                    Companion companion = CompanionUtil.fromDevice(mLinkDevice);
                    CompanionManager.getInstance(MLinkService.this).saveRemoteCompanionAsync(companion);
                }
                break;
            }
            case "action.put.string":
            case "action.put.int":
            case "action.put.long":
            case "action.put.float":
            case "action.put.boolean":
            case "action.get.float":
            case "action.get.int":
            case "action.get.string":
            case "action.get.long":
            case "action.get.boolean":
                // Both the table and the key must be present and non-empty; the table names the
                // SharedPreferences file and the key names the entry inside it.
                if (!args.containsKey("key.cache.table") || !args.containsKey("key.cache.key")) {
                    Timber.tag("CacheService").d("KEY_CACHE_TABLE or KEY_CACHE_KEY not found when handle cache");
                    return;
                }
                String cacheTable = args.getString("key.cache.table");
                String cacheKey = args.getString("key.cache.key");
                if (TextUtils.isEmpty(cacheTable) || TextUtils.isEmpty(cacheKey)) {
                    Timber.tag("CacheService").d("table or key is empty.");
                    return;
                }
                switch (action) {
                    // Each put needs "key.cache.val" present and writes with apply, so the write
                    // to disk finishes in the background after the call returns.
                    case "action.put.boolean":
                        if (!args.containsKey("key.cache.val")) {
                            Timber.tag("CacheService").d("KEY_CACHE_VAL key not found when put boolean");
                            return;
                        }
                        boolean boolVal = args.getBoolean("key.cache.val");
                        SharedPreferences sp = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        sp.edit().putBoolean(cacheKey, boolVal).apply();
                        break;
                    case "action.put.int":
                        if (!args.containsKey("key.cache.val")) {
                            Timber.tag("CacheService").d("KEY_CACHE_VAL key not found when put int");
                            return;
                        }
                        int intVal = args.getInt("key.cache.val");
                        SharedPreferences sp2 = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        sp2.edit().putInt(cacheKey, intVal).apply();
                        break;
                    case "action.put.float":
                        if (!args.containsKey("key.cache.val")) {
                            Timber.tag("CacheService").d("KEY_CACHE_VAL key not found when put float");
                            return;
                        }
                        float floatVal = args.getFloat("key.cache.val");
                        SharedPreferences sp3 = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        sp3.edit().putFloat(cacheKey, floatVal).apply();
                        break;
                    case "action.put.string":
                        if (!args.containsKey("key.cache.val")) {
                            Timber.tag("CacheService").d("KEY_CACHE_VAL key not found when put string");
                            return;
                        }
                        String strVal = args.getString("key.cache.val");
                        SharedPreferences sp4 = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        sp4.edit().putString(cacheKey, strVal).apply();
                        break;
                    case "action.put.long":
                        if (!args.containsKey("key.cache.val")) {
                            Timber.tag("CacheService").d("KEY_CACHE_VAL key not found when put long");
                            return;
                        }
                        long longVal = args.getLong("key.cache.val");
                        SharedPreferences sp5 = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        sp5.edit().putLong(cacheKey, longVal).apply();
                        break;
                    case "action.get.boolean": {
                        // Each get writes "key.cache.val" only when the entry exists, so a caller
                        // can tell a missing entry from a stored default; reading an entry stored
                        // with a different type throws ClassCastException from SharedPreferences.
                        SharedPreferences sp6 = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        if (sp6.contains(cacheKey)) {
                            boolean value = sp6.getBoolean(cacheKey, false);
                            callbackData.putBoolean("key.cache.val", value);
                        }
                        break;
                    }
                    case "action.get.float": {
                        SharedPreferences sp7 = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        if (sp7.contains(cacheKey)) {
                            float value = sp7.getFloat(cacheKey, 0);
                            callbackData.putFloat("key.cache.val", value);
                        }
                        break;
                    }
                    case "action.get.int": {
                        SharedPreferences sp8 = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        if (sp8.contains(cacheKey)) {
                            int value = sp8.getInt(cacheKey, 0);
                            callbackData.putInt("key.cache.val", value);
                        }
                        break;
                    }
                    case "action.get.string": {
                        SharedPreferences sp9 = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        if (sp9.contains(cacheKey)) {
                            String value = sp9.getString(cacheKey, null);
                            callbackData.putString("key.cache.val", value);
                        }
                        break;
                    }
                    case "action.get.long": {
                        SharedPreferences sp10 = getSharedPreferences(cacheTable, MODE_PRIVATE);
                        if (sp10.contains(cacheKey)) {
                            long value = sp10.getLong(cacheKey, 0L);
                            callbackData.putLong("key.cache.val", value);
                        }
                        break;
                    }

                }
                break;
        }
    }


    public final MLinkManager2.ManagerListener managerListener = new MLinkManager2.ManagerListener() {
        @Override
        public void onStateChanged(String nodeId, int state) {
            Timber.tag("MLinkService").d("onStateChanged to " + state + " from " + nodeId);
            // The state goes to the dispatcher's receivers before nodeStates is updated and
            // clients are notified.
            messageDispatcher.dispatchState(nodeId, state);
            //2: 已连接，0: 已断开
            final boolean isNearby = (state == 2);
            // Any state other than 2 marks the node not nearby; for example state 1 sets false
            // here but is not broadcast below, because only 0 and 2 reach the clients.
            nodeStates.put(nodeId, isNearby);
            if (state == 0 || state == 2) {
                Bundle statebundle = new Bundle();
                statebundle.putString("type", "state");
                statebundle.putInt("state", state);
                notifyAllClients(MLinkService.this, statebundle);
            }
        }

        @Override
        public void onRead(String nodeId, byte[] data) {
            Timber.tag("MLinkService").d("onRead length: " + data.length + " from " + nodeId);
            // Parsing runs asynchronously, so the raw broadcast below does not wait for it and
            // clients may see the bytes before the dispatcher sees the PDU.
            PduUtils.bytesToPduAsync(data).thenAccept(pdu -> {
                onPduReceived(nodeId, pdu);
            });
            Bundle bundle = new Bundle();
            bundle.putString("type", "data");
            bundle.putByteArray("data", data);
            notifyAllClients(MLinkService.this, bundle);
        }

        private void onPduReceived(String address, PduProtos.Pdu pdu) {
            //sync 消息处理：远端较新则保存并分发，本地较新则广播本地版本，相同则丢弃
            if (syncManager.isSyncPdu(pdu)) {
                Timber.tag("MLinkService").e("Received sync message, received %s", pdu.getPath());

                Timber.tag("SyncService").d("sync from remote pdu %s", pdu.getPath());
                // Example: local 100, remote 150 saves and dispatches the remote PDU; local 150,
                // remote 100 keeps the local copy and writes it to every node as "*" without
                // dispatching locally; equal times drop the PDU.
                PduProtos.Pdu finalPdu = syncManager.getPdu(pdu.getPath());
                long localTime = syncManager.getTimestamp(finalPdu);
                long remoteTime = syncManager.getTimestamp(pdu);
                if (remoteTime > localTime) {
                    syncManager.save(pdu);
                    finalPdu = pdu;
                } else if (remoteTime >= localTime) {
                    finalPdu = null;
                }
                if (null == finalPdu) {
                    return;
                }
                if (finalPdu != pdu) {
                    PduProtos.Pdu localPdu = finalPdu.toBuilder().setNodeId("*").build();
                    sharedManager.write("*", localPdu.toByteArray(), 1);
                    return;
                }
            }

            // Non-sync PDUs and newer remote sync PDUs reach the dispatcher tagged with the
            // sending node id.
            messageDispatcher.dispatchPdu(address, pdu);
        }
    };

    /**
     * Runs on an io thread for each emitted companion list: central mode is started toward every
     * non-phone companion, and an empty list stops all links.
     */
    private void onCompanionsChanged(List<Companion> companions) throws Exception {
        companions.forEach(this::connectCompanion);
        if (companions.size() == 0) {
            sharedManager.stopAll();
        }
    }

    private void connectCompanion(Companion companion) {
        // Phone companions are skipped; only other node types get a central connection started
        // from here.
        if (companion.getCompanionType() != NodeProtos.NodeType.PHONE) {
            sharedManager.startCentral(companion.getCompanionId(), managerListener);
        }
    }

    private void pushDevices(List<Companion> companions) throws Exception {
        // Converts each companion to a device with its current nearby flag and hands the whole
        // list to the dispatcher.
        ArrayList<MLinkDevice> bondedCompanions = companions.stream()
                .map(this::toNearbyDevice)
                .collect(Collectors.toCollection(ArrayList::new));
        messageDispatcher.dispatchCompanions(bondedCompanions);
    }

    private MLinkDevice toNearbyDevice(Companion companion) {
        MLinkDevice mLinkDevice = CompanionUtil.toDevice(companion);
        updateNearby(mLinkDevice);
        return mLinkDevice;
    }

    private void updateNearby(MLinkDevice mLinkDevice) {
        boolean isNearby = isNodeNearby(mLinkDevice.getId());
        mLinkDevice.setNearby(isNearby);
    }

    private void resetCompanionDevices(List<Companion> companions) throws Exception {
        // Clearing the allow list first means companions no longer in the list lose their
        // addresses; each remaining companion then adds its classic and LE addresses when they are
        // non-empty.
        bonder.removeAllAllowedAddresses();
        ArrayList<MLinkDevice> bondedCompanions = companions.stream()
                .map(this::allowCompanionAddresses)
                .collect(Collectors.toCollection(ArrayList::new));
        messageDispatcher.dispatchCompanions(bondedCompanions);
    }

    private void listenForNodes() {
        // Puts the shared manager into peripheral mode so remote nodes can connect to this node.
        sharedManager.startPeripheral(managerListener);
    }

    private MLinkDevice allowCompanionAddresses(Companion companion) {
        String brAddress = companion.getBrAddress();
        if (!TextUtils.isEmpty(brAddress)) {
            bonder.addAllowedAddress(brAddress);
        }
        if (!TextUtils.isEmpty(companion.getLeAddress())) {
            bonder.addAllowedAddress(companion.getLeAddress());
        }
        MLinkDevice mLinkDevice = CompanionUtil.toDevice(companion);
        updateNearby(mLinkDevice);
        return mLinkDevice;
    }

    private void removeCallback(Integer pid) throws Exception {
        // Receives each distinct value from the data-direction stream and passes it to the
        // dispatcher as an int.
        messageDispatcher.dispatchDataDirection(pid.intValue());
    }

    /**
     * Iterates the live ConcurrentHashMap values so a dead client can be removed during the loop;
     * a DeadObjectException drops that client, while other exceptions are logged and the client is
     * kept.
     */
    public static void notifyAllClients(MLinkService service, Bundle bundle) {
        Timber.tag("MLinkService").d("notify2All,size: " + service.clientCallbacks.size());
        for (Iterator<ServiceCallbacks> iterator = service.clientCallbacks.values().iterator(); iterator.hasNext(); ) {
            ServiceCallbacks callbacks = iterator.next();
            try {
                //通过回调把这个msg返回到客户端内
                callbacks.onMessage(bundle);
            } catch (DeadObjectException e) {
                Timber.tag("MLinkService").d("listner died: " + callbacks);
                iterator.remove();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final NodeProtos.NodeType getLocalNodeType() {
        // Looks up the local companion on every call, so the result follows whatever type is
        // stored there.
        CompanionManager instance = CompanionManager.getInstance(this);
        final NodeProtos.NodeType localNodeType = instance.getLocalCompanion().getCompanionType();
        Timber.tag("MLinkService").d("onCreate localDeviceType " + localNodeType);
        return localNodeType;
    }


    public final boolean isNodeNearby(String nodeId) {
        BluetoothState blueSate = BluetoothState.getInstance();
        // Off Bluetooth or an empty id always gives false; "*" is true when any node is marked
        // nearby, and an unknown id gives false.
        if (!blueSate.isEnabled() || TextUtils.isEmpty(nodeId)) {
            return false;
        }
        if ("*".equals(nodeId)) {
            return nodeStates.containsValue(true);
        } else {
            return nodeStates.getOrDefault(nodeId, false);
        }
    }

    /**
     * Runs once, from onCreate or from message 8001. A phone clears its allow list, starts central
     * links for each companion list emitted by the Bluetooth-aware stream, and pushes the device
     * list on each change; a watch starts peripheral mode on another thread and rebuilds its allow
     * list on each change. Other node types do neither, but every type subscribes to
     * data-direction changes.
     */
    public final void initDeviceRole() {
        Timber.tag("MLinkService").d("initDeviceRole");
        CompanionManager instance = CompanionManager.getInstance(getApplicationContext());
        bonder = new ForeverBluetoothBonder(getApplicationContext());
        Disposable disposable;
        NodeProtos.NodeType localNodeType = getLocalNodeType();
        if (localNodeType == NodeProtos.NodeType.PHONE) {
            bonder.removeAllAllowedAddresses();
            disposable = instance.getRemoteCompanionsStreamWithBluetoothState()
                    .observeOn(Schedulers.io())
                    .subscribe(this::onCompanionsChanged);
            disposables.add(disposable);

            disposable = instance.getRemoteCompanionStream().subscribe(this::pushDevices);
            disposables.add(disposable);
        } else if (localNodeType == NodeProtos.NodeType.WATCH) {
            // runAsync starts peripheral mode on a common-pool thread so this method returns
            // without waiting for it.
            CompletableFuture.runAsync(this::listenForNodes);
            disposable = instance.getRemoteCompanionStream().subscribe(this::resetCompanionDevices);
            disposables.add(disposable);
        }
        disposable = dataDirectionNotifier.observe()
                .distinctUntilChanged()
                .subscribe(this::removeCallback);
        disposables.add(disposable);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            //初始化设备角色
            case 8001:
                initDeviceRole();
                break;
            //上行数据开始
            case 8002:
                onDataDirectionChanged(true, true);
                break;
            //上行数据结束
            case 8003:
                onDataDirectionChanged(true, false);
                // The end messages also clear the state's flag after notifying; the start messages
                // only notify.
                uploadState.setDataOn(false);
                break;
            //下行数据开始
            case 8004:
                onDataDirectionChanged(false, true);
                break;
            //下行数据结束
            case 8005:
                onDataDirectionChanged(false, false);
                downloadState.setDataOn(false);
                break;
        }
        // Returning false lets the Handler run its own handleMessage after this callback.
        return false;
    }

    /**
     * Maps direction and state to one value: upload start 1, download start 2, upload end -1,
     * download end -2; for example onDataDirectionChanged(false, false) emits -2.
     */
    public final void onDataDirectionChanged(boolean isUp, boolean isOn) {
        Timber.tag("MLinkService").d("processDataDirectionChanged, isUp = " + isUp + " isOn = " + isOn);
        if (isOn) {
            if (isUp) {
                dataDirectionNotifier.emit(1);
            } else {
                dataDirectionNotifier.emit(2);
            }
        } else {
            if (isUp) {
                dataDirectionNotifier.emit(-1);
            } else {
                dataDirectionNotifier.emit(-2);
            }
        }
    }
}
