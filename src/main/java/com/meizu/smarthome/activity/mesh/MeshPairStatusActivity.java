/*
 * Drives pairing of a group of mesh nodes passed in the start intent, from the account check and
 * Wi-Fi choice through address allotment, mesh configuration, gateway network pairing and server
 * registration. onCreate reads the nodes and picks the strongest-signal node as gateway, makes
 * sure an account uid exists, then opens the Wi-Fi picker. Its result starts polling for mesh
 * addresses, which leads to startMeshPair, then configMeshAP, then uploadMeshGroupInfo, each step
 * starting the next from its callback. Fields such as mMeshAllotInfo, mSucceedCount and mHasRepair
 * carry state between steps, and every failure path ends in jumpErrorTipActivity, which resets the
 * group and opens the error page.
 */
package com.meizu.smarthome.activity.mesh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.iot.sdk.netconfig.NetPickerActivity;
import com.meizu.smarthome.AddDeviceActivity;
import com.meizu.smarthome.ConfigDeviceActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.PairErrorActivity;
import com.meizu.smarthome.bean.MeshAllotInfo;
import com.meizu.smarthome.bean.MeshGroupBean;
import com.meizu.smarthome.bean.MeshNode;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.NativeDeviceSdk;
import com.meizu.smarthome.manager.RealNativeDeviceSdk;
import com.meizu.smarthome.manager.UsageStats;
import com.meizu.smarthome.manager.mesh.MeshConfigExecutor;
import com.meizu.smarthome.manager.mesh.MeshDeviceScanner;
import com.meizu.smarthome.manager.mesh.MeshGroupResetTask;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class MeshPairStatusActivity extends BaseActivity {
    /**
     * Local broadcast action; receiving it finishes this activity through mDestroyReceiver.
     */
    public static final String ACTION_CANCEL_PAIR = "cancel_mesh_pair";

    private static final String KEY_MESH_GROUP = "mesh_group";
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_MANUAL_SCAN = "manual_scan";
    /**
     * Request code for the Wi-Fi picker, matched in onActivityResult.
     */
    private static final int REQ_WIFI = 10001;
    private static final String TAG = "SM_MeshConfig";
    /**
     * Progress reached once mesh info is fetched; the multi-node formula adds it as a base, so
     * configuration progress runs from 10 up to 80.
     */
    private static final int PROGRESS_FETCH_MESH_INFO = 10;
    /**
     * Async callbacks are wrapped through this ref and receive the activity as a parameter, which
     * they check for null or finishing before touching views.
     */
    private final LivedRef<MeshPairStatusActivity> mLivedRef = new LivedRef<>(this);
    /**
     * Filled in initData; when it is null or empty the activity finishes before any pairing step
     * runs.
     */
    private List<MeshNode> mMeshNodeGroup;
    private RemoteUriImageView mPairImageView;
    private TextView mDeviceNameView;
    private TextView mStatusTextView;
    private ProgressBar mProgressBar;

    private String mWifiName;
    private String mWifiPassword;
    /**
     * Added to after each configGroup round, so a repair round's progress still counts nodes that
     * succeeded earlier.
     */
    private int mSucceedCount;

    private String mFromSource;
    private boolean mManualScan;
    /**
     * Set once failed nodes are handed to MeshGroupPairActivity; a second round with failures then
     * goes straight to the error page.
     */
    private boolean mHasRepair;

    private Dialog mCancelPairDialog;
    private long mRoomId;
    private MeshNode mGateway;
    /**
     * Kept from the first successful fetch so onNewIntent can configure more nodes without
     * fetching again.
     */
    private MeshAllotInfo mMeshAllotInfo;
    private boolean mSingleDevice;
    private String mDeviceName;
    /**
     * Both polling subscriptions are kept so onDestroy can cancel them.
     */
    private Subscription mFetchMeshSub;
    private Subscription mConnectStateSub;

    public MeshPairStatusActivity() {
    }

    /**
     * Leaves the from-source extra unset, so mFromSource is null for activities started this way.
     */
    public static Intent makeIntent(Context context, long roomId, ArrayList<MeshNode> meshNodes) {
        return new Intent(context, MeshPairStatusActivity.class)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_MANUAL_SCAN, false)
                .putParcelableArrayListExtra(KEY_MESH_GROUP, meshNodes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_pair_status);
        initData();
        initView();
        initBroadcast();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(null);
        }

        // initData may already have called finish when no nodes were passed; stopping here keeps
        // the Wi-Fi picker from opening.
        if (isFinishing()) {
            return;
        }
        String token = FlymeAccountManager.getSavedToken();
        String uid = FlymeAccountManager.getUid();
        if (token == null) {
            Log.e(TAG, "Flyme token is null!!!");
            finish();
            return;
        }
        // Without a uid the account is authorised first and the Wi-Fi picker opens from the
        // callback, but only if the activity is still alive.
        if (uid == null || uid.length() <= 0) {

            Log.i(TAG, "Hasn't auth. auth first!");
            FlymeAccountManager.authOnSmartHomeService(getApplication(), token,
                    mLivedRef.createOneshotAction2(((activity, info, throwable) -> {
                        if (activity != null) {
                            activity.selectWifi();
                        }
                    })));

        } else {
            selectWifi();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing intent is replaced by an empty one so every extra falls back to its default.
        if (intent == null) {
            intent = new Intent();
        }
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);

        mMeshNodeGroup = intent.getParcelableArrayListExtra(KEY_MESH_GROUP);
        if (mMeshNodeGroup == null || mMeshNodeGroup.isEmpty()) {
            Log.w(TAG, "mesh node config or info is null.");
            finish();
            return;
        }

        // the node with the strongest signal acts as gateway
        mGateway = mMeshNodeGroup.stream().max(Comparator.comparing(MeshNode::getRssi)).get();
        Log.i(TAG, "mesh gateway mac : " + mGateway.getMac());

        // One node keeps its own name; a group uses the gateway name with the R.string.txt_smart
        // text removed and a fixed suffix appended.
        if (mMeshNodeGroup.size() == 1) {
            mDeviceName = mGateway.name;
            mSingleDevice = true;
        } else {
            mDeviceName = mGateway.name.replace(getString(R.string.txt_smart), "") + "灯组";
        }

    }

    private void initView() {
        // mGateway is null when initData finished early, so view setup must stop here.
        if (isFinishing()) {
            return;
        }
        mPairImageView = findViewById(R.id.image);
        mDeviceNameView = findViewById(R.id.device_type_name);
        mStatusTextView = findViewById(R.id.progress_status);
        mProgressBar = findViewById(R.id.progress);

        mDeviceNameView.setText(mDeviceName);
        // A remote pairing image falls back to the local drawable on load error; without a URL the
        // local drawable is used directly.
        if (mGateway.pairUrl != null) {
            mPairImageView.setErrorDrawableId(R.drawable.image_pairing_device);
            mPairImageView.setImageURI(Uri.parse(mGateway.pairUrl));
        } else {
            mPairImageView.setImageResource(R.drawable.image_pairing_device);
        }
        // A single device shows the connecting text with progress 10 after one second; a group
        // shows the fetch text now and gets its progress once the mesh info arrives.
        if (mSingleDevice) {
            Observable.timer(1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).
                    subscribe(mLivedRef.createOneshotAction1((activity, aLong) -> {
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        mProgressBar.setProgress(PROGRESS_FETCH_MESH_INFO);
                        mStatusTextView.setText(getString(R.string.connecting_device));
                    }));
        } else {
            mStatusTextView.setText(getString(R.string.txt_fetch_mesh_info));
        }

    }

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter(ACTION_CANCEL_PAIR);
        // LocalBroadcastManager keeps one instance per application, so onDestroy can unregister
        // through the activity context.
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(mDestroyReceiver, filter);
    }

    private final BroadcastReceiver mDestroyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * The light SDK is initialised before the picker opens because configMeshAP later pairs
     * through it; the chosen network returns in onActivityResult.
     */
    private void selectWifi() {
        RealNativeDeviceSdk.initLightSdkIfNeed(getApplication());
        startActivityForResult(new Intent(this, NetPickerActivity.class), REQ_WIFI);
    }


    /**
     * Polls the server every two seconds on the main thread, first call after two seconds, until
     * addresses come back or too many failures occur. The subscription is held in an
     * AtomicReference because callbacks must cancel it and it only exists after subscribe returns.
     */
    private void fetchMeshNodeInfo(List<MeshNode> nodes) {
        if (nodes == null) {
            return;
        }
        AtomicReference<Subscription> subRef = new AtomicReference<>();
        AtomicInteger fetchTimes = new AtomicInteger();
        // Ticks can fire again before a response arrives, so this flag keeps a second response
        // from being handled once data is in.
        AtomicBoolean dataHasGot = new AtomicBoolean();
        subRef.set(Observable.interval(2000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).
                subscribe(mLivedRef.createRepeatAction1((activity, aLong) -> {
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    DeviceManager.iotGetDevicesMeshInfo(nodes.stream().map(MeshNode::getMac).collect(Collectors.toList()),
                            (code, info) -> {
                                if (code != 0 || info == null) {
                                    // fetchTimes grows by one per failure; failures one to three
                                    // raise it to 3, and the fourth failure cancels polling and
                                    // opens the error page.
                                    if (fetchTimes.get() >= 3) {
                                        Log.w(TAG, "fetch mesh info remote server error");
                                        Subscription sub = subRef.getAndSet(null);
                                        if (sub != null) {
                                            sub.unsubscribe();
                                        }
                                        // A failure that arrives after a success must not replace
                                        // the success with the error page.
                                        if (dataHasGot.get()) {
                                            return;
                                        }
                                        jumpErrorTipActivity();
                                    } else {
                                        Log.w(TAG, "retry fetch mesh info");
                                        fetchTimes.getAndIncrement();
                                    }
                                    return;
                                }
                                // Polling is cancelled before the data is used so no further
                                // requests start.
                                Subscription sub = subRef.getAndSet(null);
                                if (sub != null) {
                                    sub.unsubscribe();
                                }
                                // Only the first successful response is applied; later ones return
                                // here.
                                if (dataHasGot.getAndSet(true)) {
                                    return;
                                }

                                mMeshAllotInfo = info;
                                List<MeshAllotInfo.AddressInfo> addrList = info.macAddressList;
                                // Each node whose MAC appears in the reply gets its address and
                                // the shared group id; a node with no match keeps its previous
                                // info.
                                for (MeshNode node : nodes) {
                                    MeshAllotInfo.AddressInfo addrInfo = addrList.stream().filter(addressInfo ->
                                            Objects.equals(addressInfo.mac, node.getMac())).findFirst().orElse(null);
                                    if (addrInfo != null) {
                                        node.info.address = addrInfo.address;
                                        node.info.groupId = info.groupId;
                                    }


                                }
                                // Pairing starts only when the group address is at least 0xC001
                                // and checkMeshAddress accepts the nodes. Otherwise polling has
                                // already stopped and the error page opens.
                                if (info.groupAddress >= 0xC001 && DeviceManager.checkMeshAddress(nodes)) {
                                    // Groups show the "0 of N done" text with progress 10 after
                                    // one second; a single device already showed its connecting
                                    // text.
                                    if (!mSingleDevice) {
                                        Observable.timer(1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).
                                                subscribe(mLivedRef.createOneshotAction1((activity1, aLong1) -> {
                                                    if (activity1 == null || activity1.isFinishing() || activity1.isDestroyed()) {
                                                        return;
                                                    }
                                                    mProgressBar.setProgress(PROGRESS_FETCH_MESH_INFO);
                                                    mStatusTextView.setText(String.format(getString(R.string.txt_mesh_config_complete_count), 0, mMeshNodeGroup.size()));
                                                }));
                                    }

                                    startMeshPair(mMeshAllotInfo, nodes);
                                } else {
                                    jumpErrorTipActivity();
                                }

                            });

                })));
        // Stored for onDestroy; the first tick runs two seconds later, so the reference is still
        // set at this point.
        mFetchMeshSub = subRef.get();
    }

    private void startMeshPair(MeshAllotInfo info, List<MeshNode> node) {
        // The scanner is stopped before configuration starts.
        MeshDeviceScanner.getInstance().realStop();
        MeshConfigExecutor.getInstance().configGroup(this, info, node, new MeshConfigExecutor.OnConfigStateChangeListener() {

            @Override
            public void onProgressChanged(int count) {
                // A single device jumps to 30 on its first count and skips the group formula.
                if (mSingleDevice && count == 1) {
                    mProgressBar.setProgress(30);
                    mStatusTextView.setText(getString(R.string.config_network_for_device));
                } else {
                    // For example, 4 nodes with count 2 and no earlier successes give 2*70/4+10 =
                    // 45; in a repair round with 3 earlier successes and count 1 it gives
                    // 4*70/4+10 = 80. Progress only moves forward and never past 100.
                    int progress = ((count + mSucceedCount) * 70) / mMeshNodeGroup.size() + PROGRESS_FETCH_MESH_INFO;
                    if (progress > mProgressBar.getProgress() && progress <= 100) {
                        mProgressBar.setProgress(progress);
                        mStatusTextView.setText(String.format(getString(R.string.txt_mesh_config_complete_count), count + mSucceedCount, mMeshNodeGroup.size()));
                        Log.i(TAG, "mesh node config count : " + count + " -- progress -- " + progress);
                    }
                }

            }

            @Override
            public void onComplete(ArrayList<MeshNode> succeedList, ArrayList<MeshNode> failedList) {
                Log.i(TAG, "mesh node config result: success - " + succeedList.size() + " failed - " + failedList.size());

                // Added before the failure check so the count is already right if a repair round
                // follows.
                mSucceedCount += succeedList.size();

                // Any failure stops the flow here: a group on its first round opens the repair
                // list, anything else goes to the error page. Both are posted to the UI thread
                // because this callback may run on another thread.
                if (!failedList.isEmpty()) {
                    if (mHasRepair || mSingleDevice) {
                        runOnUiThread(this::jumpErrorTip);
                    } else {
                        runOnUiThread(() -> showFailedNodes(failedList));
                    }
                    return;
                }

                // An empty success list with no failures only logs; no further step runs.
                if (succeedList.size() == 0) {
                    Log.w(TAG, "mesh config node count error");
                    return;
                }

                if (!mSingleDevice) {
                    Observable.timer(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).
                            subscribe(mLivedRef.createOneshotAction1((activity, t) ->
                                    showGatewayStatus(activity, t)));
                }

                // Gateway network pairing starts only after every node in the round succeeded.
                configMeshAP();
            }


            private void showFailedNodes(ArrayList<MeshNode> failedList) {
                MeshPairStatusActivity.this.showPairErrorList(failedList);
            }

            private void jumpErrorTip() {
                jumpErrorTipActivity();
            }

            private void showGatewayStatus(MeshPairStatusActivity ac, Long aLong) {
                if (ac == null || ac.isFinishing() || ac.isDestroyed()) {
                    return;
                }
                mStatusTextView.setText(getString(R.string.txt_mesh_config_gateway));
            }

        });
    }

    /**
     * The failed nodes go to MeshGroupPairActivity in repair mode; nodes sent back later arrive
     * through onNewIntent.
     */
    private void showPairErrorList(ArrayList<MeshNode> failedList) {
        startActivity(MeshGroupPairActivity.makeIntent(this, mRoomId, mFromSource, true, failedList));
        mHasRepair = true;
    }

    /**
     * Pairs the gateway with the chosen Wi-Fi name and password, using a ScannedDeviceBean built
     * from it. Only the three status values below trigger an action; any other status is just
     * logged.
     */
    private void configMeshAP() {
        RealNativeDeviceSdk.startPairDevice(getApplication(), FlymeAccountManager.getUid(), mWifiName, mWifiPassword, parseMeshNode(mGateway),
                new NativeDeviceSdk.OnPairListener() {
                    @Override
                    public void onStateChanged(ScannedDeviceBean device, int status) {
                        Log.i(TAG, "RealNativeDeviceSdk.startPairDevice status： " + status);
                        switch (status) {
                            case -100:
                                // This status ends pairing with a group reset and the error page.
                                jumpErrorTipActivity();
                                break;
                            case 3:
                                // Single devices show progress 70 here; groups keep the progress
                                // from configuration.
                                if (mSingleDevice) {
                                    mProgressBar.setProgress(70);
                                    mStatusTextView.setText(getString(R.string.register_device));
                                }

                                break;
                            case 5:
                                if (mSingleDevice) {
                                    mProgressBar.setProgress(100);
                                    mStatusTextView.setText(getString(R.string.device_progress_init));
                                }
                                // This status starts server registration of the group through
                                // uploadMeshGroupInfo.
                                uploadMeshGroupInfo();
                                break;

                        }
                    }

                    @Override
                    public void onCancelPair(ScannedDeviceBean scannedDeviceBean) {
                        Log.i(TAG, "RealNativeDeviceSdk.startPairDevice ： failed");
                    }
                });
    }

    /**
     * Polls the gateway's connection state, first after 500 ms and then every second, and adds the
     * group once it reports connected. Each query is counted in the response callback, so the
     * limit below counts answers received, not ticks.
     */
    private void uploadMeshGroupInfo() {

        AtomicBoolean succeed = new AtomicBoolean(false);
        AtomicReference<Subscription> subRef = new AtomicReference<>();
        AtomicInteger attemptTimes = new AtomicInteger();
        // Runs at most once, guarded by the succeed flag, and cancels polling before the request.
        // It registers every node's serial number under the gateway's ids and the group id written
        // during the fetch step.
        Runnable addGroup = () -> {
            Subscription subscription = subRef.getAndSet(null);
            if (subscription != null) {
                subscription.unsubscribe();
            }
            String groupName = mDeviceName;
            List<String> sns = mMeshNodeGroup.stream().map(meshNode -> meshNode.sn).collect(Collectors.toList());
            DeviceManager.addMeshGroup(TAG, mGateway.sn, mGateway.iotId, mGateway.iotName, mGateway.iotType,
                    mGateway.info.groupId, groupName, mGateway.type, sns, mRoomId,
                    mLivedRef.createOneshotAction2((activity, code, info) -> {
                        // A missing info or a non-zero code is reported as a server error.
                        if (code != 0 || info == null) {
                            Log.e(TAG, "Add Mesh group to remote service Failed!!! info=" + info);
                            if (activity != null) {
                                activity.onPairDeviceFailed("server_error");
                            }
                        } else {
                            Log.i(TAG, "Add Mesh group to remote service Succeed. info=" + info);
                            if (activity != null) {
                                activity.onPairDeviceSucceed(info);
                            }
                        }
                    }));
        };

        subRef.set(Observable.interval(500, 1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).
                subscribe(mLivedRef.createRepeatAction1((activity, aLong) -> {
                    // A tick that fires after success has been set cancels polling and does
                    // nothing else.
                    if (succeed.get()) {
                        Subscription subscription = subRef.getAndSet(null);
                        if (subscription != null) {
                            subscription.unsubscribe();
                        }
                        return;
                    }
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }

                    // After more than ten answers without a connection, the next tick cancels
                    // polling and opens the error page.
                    if (attemptTimes.get() > 10) {
                        Subscription subscription = subRef.getAndSet(null);
                        if (subscription != null) {
                            subscription.unsubscribe();
                        }
                        jumpErrorTipActivity();
                        Log.w(TAG, "mesh device connect state is false");
                        return;
                    }

                    DeviceManager.iotQueryDevicesConnectStatus(mGateway.iotId, connect -> {
                        Log.i(TAG, "DeviceManager.iotQueryDevicesConnectStatus : " + connect);
                        attemptTimes.incrementAndGet();
                        // Null counts as not connected; getAndSet lets only the first connected
                        // answer start addGroup.
                        if (connect != null && connect && !succeed.getAndSet(true)) {
                            addGroup.run();
                        }
                    });
                })));
        mConnectStateSub = subRef.get();
    }


    /**
     * Records the success, then opens the device config page; the last argument is true only when
     * more than one node was paired.
     */
    private void onPairDeviceSucceed(MeshGroupBean groupBean) {
        UsageStats.onActionAddDeviceSucceed(mFromSource, groupBean.roomName, mManualScan, null);

        Intent intent = ConfigDeviceActivity.makeIntent(this, groupBean.deviceId, mDeviceName,
                groupBean.roomId, mFromSource, mManualScan, null, groupBean.iotName, mMeshNodeGroup.size() > 1);

        // finish only runs after startActivity succeeds, so a launch failure leaves this page
        // open.
        try {
            startActivity(intent);
            finish();
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }

    }

    /**
     * Records the result, then resets the group and opens the error page.
     */
    private void onPairDeviceFailed(String result) {
        UsageStats.onActionAddDeviceError(result);
        jumpErrorTipActivity();
        Log.i(TAG, "mesh config failed : remote server error");
    }


    /**
     * Copies only the gateway fields the native SDK needs for pairing.
     */
    private ScannedDeviceBean parseMeshNode(MeshNode gateway) {
        ScannedDeviceBean scannedDeviceBean = new ScannedDeviceBean();
        scannedDeviceBean.iotName = gateway.iotName;
        scannedDeviceBean.iotId = gateway.iotId;
        scannedDeviceBean.iotType = gateway.iotType;
        scannedDeviceBean.sn = gateway.sn;
        scannedDeviceBean.realDevice = gateway.lightingDevice;
        return scannedDeviceBean;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNetIntent");
        if (intent == null) {
            intent = new Intent();
        }
        List<MeshNode> nodes = intent.getParcelableArrayListExtra(KEY_MESH_GROUP);
        // Nodes from a new intent are configured only if mesh info has already been fetched and
        // the list is non-empty. mMeshNodeGroup is left unchanged, so progress still divides by
        // the original group size.
        if (mMeshAllotInfo != null) {
            if (nodes != null && !nodes.isEmpty()) {
                startMeshPair(mMeshAllotInfo, nodes);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mLivedRef is cleared first, then the receiver, the mesh executor, native SDK pairing,
        // both polling subscriptions and the dialog are released.
        mLivedRef.clear();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDestroyReceiver);

        MeshConfigExecutor.getInstance().onDestroy();
        NativeDeviceSdk.stopAll();
        if (mFetchMeshSub != null) {
            mFetchMeshSub.unsubscribe();
        }
        if (mConnectStateSub != null) {
            mConnectStateSub.unsubscribe();
        }
        if (mCancelPairDialog != null) {
            mCancelPairDialog.dismiss();
            mCancelPairDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the network in the "name" and "key" extras; an empty name or
        // password, or a cancelled picker, goes back to the add-device page.
        if (requestCode == REQ_WIFI) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                mWifiName = data.getStringExtra("name");
                mWifiPassword = data.getStringExtra("key");

                if (TextUtils.isEmpty(mWifiName) || TextUtils.isEmpty(mWifiPassword)) {
                    finishWithJump();
                    return;
                }
                // Mesh info is fetched only once both credentials are known, since configMeshAP
                // later needs them.
                fetchMeshNodeInfo(mMeshNodeGroup);
            } else {
                finishWithJump();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up button shares the back path, so it also asks before cancelling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        showCancelPairDialog();
    }

    private void showCancelPairDialog() {
        // Keeps a second dialog from stacking on top of one already showing.
        if (mCancelPairDialog != null && mCancelPairDialog.isShowing()) {
            return;
        }
        Log.i(TAG, "showCancelPairDialog");
        mCancelPairDialog = ConfirmDialog.show(this, getString(R.string.txt_mesh_pair_cancel),
                getString(R.string.txt_mesh_pair_cancel_tip),
                getString(R.string.giveup), ok -> {
                    Log.i(TAG, "Confirm CancelPairDialog. positive=" + ok);
                    // Only confirming leaves; dismissing keeps pairing running.
                    if (ok) {
                        finishWithJump();
                    }
                });
    }

    private void resetGroup() {
        // Resets the group through a fresh MeshGroupResetTask started on the application context.
        MeshGroupResetTask task = new MeshGroupResetTask();
        task.start(getApplicationContext());
    }

    /**
     * The group is reset before the error page opens, and this page then finishes.
     */
    private void jumpErrorTipActivity() {
        resetGroup();
        startActivity(PairErrorActivity.makeIntent(this, mRoomId, mFromSource));
        finish();
    }

    /**
     * Returns to the add-device page with a slide animation; finish only runs if that launch
     * succeeds.
     */
    private void finishWithJump() {
        Log.i(TAG, "finishWithJump. FromRepair=" + false + ". Go to AddDeviceActivity");
        Intent intent = AddDeviceActivity.makeIntent(this, mRoomId, mFromSource);
        try {
            startActivity(intent);
            overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
            finish();
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

}
