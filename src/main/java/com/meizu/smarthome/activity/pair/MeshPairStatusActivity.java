/*
 * Runs the pairing flow for a group of scanned mesh nodes and shows its progress. onCreate reads
 * the node list, makes the strongest-signal node the root, and makes sure the account is
 * authorized. It then either asks for Wi-Fi credentials or goes straight to fetching the mesh
 * address allotment from the server. The allotment feeds MeshConfigExecutor; when all nodes
 * succeed, the root may get softap network config, and then the group is registered and the naming
 * screen opens. Any failure resets the group and opens the error page, and the stored
 * subscriptions let onDestroy stop timers and polls that are still pending.
 */
package com.meizu.smarthome.activity.pair;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.espressif.blemesh.bean.GatewayInfo;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.iot.sdk.netconfig.NetInfo;
import com.meizu.iot.sdk.netconfig.NetPickerActivity;
import com.meizu.iot.sdk.netconfig.WifiKeyInputHelper;
import com.meizu.smarthome.AddDeviceActivity;
import com.meizu.smarthome.ConfigDeviceActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.mesh.MeshGroupPairActivity;
import com.meizu.smarthome.biz.pair.activity.PairErrorActivity;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.MeshAllotInfo;
import com.meizu.smarthome.bean.MeshDeviceParams;
import com.meizu.smarthome.bean.MeshNode;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.bean.event.ChooseGatewayEvent;
import com.meizu.smarthome.bean.event.NetConfigPasswordErrEvent;
import com.meizu.smarthome.bean.event.NetConfigRetryEvent;
import com.meizu.smarthome.bean.event.SearchGatewayEvent;
import com.meizu.smarthome.dialog.ChooseGatewayDialog;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.GatewayManager;
import com.meizu.smarthome.manager.NativeDeviceSdk;
import com.meizu.smarthome.manager.RealNativeDeviceSdk;
import com.meizu.smarthome.manager.UsageStats;
import com.meizu.smarthome.manager.mesh.MeshConfigExecutor;
import com.meizu.smarthome.manager.mesh.MeshDeviceScanner;
import com.meizu.smarthome.manager.mesh.MeshGroupResetTask;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import rx.Observable;
import rx.Subscription;

/**
 * This activity display Mesh group config/pair process.<br/>
 * The worker:<br/>
 * <li>check network auth state</li>
 * <li>fetch mesh info from application server</li>
 * <li>start mesh group config</li>
 * <li>start root node softap network config</li>
 * <li>register mesh device info to application server</li>
 */
@SuppressLint("LogNotTimber")
public class MeshPairStatusActivity extends BaseActivity {

    private static final String TAG = "SM_MeshConfig";
    /**
     * Progress percent shown once the allotment is fetched. onProgressChanged scales group
     * progress into the next 70 points on top of it, so a fully configured group reaches 80 before
     * the softap and registration steps.
     */
    private static final int PROGRESS_FETCH_MESH_INFO = 10;

    /**
     * Local broadcast action to cancel pair
     */
    public static final String ACTION_CANCEL_PAIR = "cancel_mesh_pair";

    /**
     * Intent extra keys read back in initData and onNewIntent. makeIntent sets only room,
     * manual-scan and group, so the from-source extra reads as null unless the launching intent
     * adds it.
     */
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";
    private static final String KEY_MESH_GROUP = "mesh_group";
    private static final String KEY_MANUAL_SCAN = "manual_scan";

    /**
     * Wraps this activity for asynchronous callbacks. Callbacks built from it receive the activity
     * as their first argument and check it for null before touching it, and onDestroy clears it.
     */
    private final LivedRef<MeshPairStatusActivity> mLivedRef = new LivedRef<>(this);

    private RemoteUriImageView mPairImageView;
    private TextView mDeviceNameView;
    private TextView mStatusTextView;
    private ProgressBar mProgressBar;

    private Dialog mCancelPairDialog;
    private Dialog mWifiInputDialog;

    private long mRoomId;
    private String mFromSource = "";
    private String mWifiName = "";
    private String mWifiPassword = "";
    private String mDeviceName = "";
    private String mIotName = "";
    /**
     * Number of nodes in the group passed in. A value of 1 selects the single-device flow, and the
     * value is the divisor for group progress.
     */
    private int mTotalNodeCount;
    /**
     * Nodes reported configured across all startMeshPair rounds. It accumulates, so a repair round
     * continues the progress bar where the first round stopped.
     */
    private int mSucceedCount;
    private boolean mManualScan;
    /**
     * Group sorted by ascending RSSI in initData. fetchMeshNodeInfo fills in each node's address
     * and groupId, and this list is what gets registered with the server.
     */
    private List<MeshNode> mMeshNodeGroup;
    /**
     * Node with the strongest RSSI. It carries the flags chosen in initData and supplies the sn,
     * IoT id, name and group id used for registration.
     */
    private MeshNode mRootNode;
    /**
     * Allotment from the first successful fetch. It is kept so onNewIntent can pair failed nodes
     * again without fetching.
     */
    private MeshAllotInfo mMeshAllotInfo;
    /**
     * Set once the failed-node list has been shown. A later round with failures then goes to the
     * error page instead of a second repair list.
     */
    private boolean mHasRepair;
    private boolean mEthernetEnable;
    private boolean mSingleDevice;
    /**
     * Gateway picked in the chooser dialog, or null. A non-null value delays registration by two
     * seconds and serves as the BLE gateway for single mesh devices.
     */
    private GatewayInfo mGatewayInfo;
    private DialogFragment mChooseGatewayDialog;
    /**
     * Kept only so onDestroy can unsubscribe the delayed registration, the allotment poll and the
     * connect-status poll.
     */
    private Subscription mDelayJumpSub;
    private Subscription mFetchMeshSub;
    private Subscription mConnectStateSub;

    /**
     * Request code for the Wi-Fi picker, matched in onActivityResult.
     */
    private static final int REQ_WIFI = 10001;

    /**
     * Launch intent for this screen; manual scan is always false from here, and the nodes travel
     * as a parcelable list.
     */
    public static Intent makeIntent(Context context, long roomId, ArrayList<MeshNode> meshNodeList) {
        return new Intent(context, MeshPairStatusActivity.class)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_MANUAL_SCAN, false)
                .putParcelableArrayListExtra(KEY_MESH_GROUP, meshNodeList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_pair_status);
        // initData finishes the activity when no nodes were passed; initView then skips its setup,
        // but onCreate still runs the token check below.
        initData();
        initView();
        initBroadcast();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }
        // A missing token ends the activity. A missing uid means the smart-home service is not
        // authorized yet, so authorization runs first and its callback calls checkWifiEnable
        // whatever exception it reports.
        String token = FlymeAccountManager.getSavedToken();
        String uid = FlymeAccountManager.getUid();
        if (token == null) {
            LogUtil.e(TAG, "Flyme token is null!!!");
            finish();
            return;
        }
        /**
         * check Mesh App Token Auth state.
         * It's an asynchronous action.
         */
        if (uid != null && uid.length() > 0) {
            checkWifiEnable();
        } else {
            LogUtil.i(TAG, "Hasn't auth. auth first!");
            FlymeAccountManager.authOnSmartHomeService(getApplication(), token,
                    mLivedRef.createOneshotAction2((activity, uid2, exception) -> {
                        if (activity != null) {
                            activity.checkWifiEnable();
                        }
                    }));
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it asks for confirmation, and confirming returns to
        // AddDeviceActivity.
        showCancelPairDialog();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar up button goes through the same confirmation as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.i(TAG, "onNetIntent");
        // Restarts pairing for the nodes in the new intent only when an allotment was already
        // fetched. It reuses that allotment, the root node and the Wi-Fi values, and ignores an
        // absent or empty list.
        intent = intent != null ? intent : new Intent();
        List<MeshNode> meshNodes = intent.getParcelableArrayListExtra(KEY_MESH_GROUP);
        if (mMeshAllotInfo != null && meshNodes != null && !meshNodes.isEmpty()) {
            startMeshPair(mMeshAllotInfo, meshNodes);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a name and a key are required. A cancel, missing data or an empty key returns to
        // AddDeviceActivity; otherwise the fetch starts with the saved group.
        if (requestCode == REQ_WIFI) {
            if (resultCode == RESULT_OK && data != null) {
                mWifiName = data.getStringExtra("name");
                mWifiPassword = data.getStringExtra("key");
                if (TextUtils.isEmpty(mWifiName) || TextUtils.isEmpty(mWifiPassword)) {
                    finishWithJump();
                } else {
                    fetchMeshNodeInfo(mMeshNodeGroup);
                }
            } else {
                finishWithJump();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the lived reference, stops the config executor and native SDK, and unsubscribes
        // the stored delayed-register, fetch and connect-status subscriptions so their periodic
        // work ends with the screen.
        super.onDestroy();
        mLivedRef.clear();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDestroyReceiver);
        MeshConfigExecutor.getInstance().onDestroy();
        NativeDeviceSdk.stopAll();
        if (mDelayJumpSub != null) {
            mDelayJumpSub.unsubscribe();
        }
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
        if (mWifiInputDialog != null) {
            mWifiInputDialog.dismiss();
            mWifiInputDialog = null;
        }
        // The chooser is a fragment dialog, so the state-loss variant is used because state may
        // already be saved during destruction.
        if (mChooseGatewayDialog != null) {
            mChooseGatewayDialog.dismissAllowingStateLoss();
            mChooseGatewayDialog = null;
        }
    }

    /**
     * Single mesh devices and roots with Ethernet connected skip Wi-Fi selection and fetch at
     * once. Other roots open the Wi-Fi picker first, and the fetch then starts from
     * onActivityResult.
     */
    private void checkWifiEnable() {
        /**
         * check Wi-Fi network info: SSID/password.
         * It's a async action.
         */
        if (DeviceManager.isSingleMeshDevice(mIotName) || mEthernetEnable) {
            fetchMeshNodeInfo(mMeshNodeGroup);
        } else {
            selectWifi();
        }
    }

    /**
     * fetch the mesh info from remote server.
     *
     * @param meshNodeList the scanned mesh node list.
     */
    private void fetchMeshNodeInfo(List<MeshNode> meshNodeList) {
        // A null list means initData found no nodes, so nothing is fetched.
        if (meshNodeList == null) {
            return;
        }
        // If this call failed, it is retried automatically.
        // Retry num count is about 3 times.
        final Runnable getMeshNetworkCodeRunnable = () -> {
            // Stage two polls iotGetDevicesMeshInfo every 2 seconds on the main scheduler. Ticks
            // do not wait for replies, so several requests can be in flight at once; waitGetResult
            // lets only the first success proceed.
            final AtomicInteger failedRetryNumCount = new AtomicInteger();
            final AtomicBoolean waitGetResult = new AtomicBoolean();
            // The subscription sits in a reference so reply callbacks can cancel the poll from
            // inside. getAndSet(null) makes only the first canceller unsubscribe.
            AtomicReference<Subscription> subRef = new AtomicReference<>();
            subRef.set(Observable.interval(2000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(
                    mLivedRef.createRepeatAction1((activity, integer) -> {
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            DeviceManager.iotGetDevicesMeshInfo(meshNodeList.stream().map(MeshNode::getMac)
                                    .collect(Collectors.toList()), 1, (result, mAllotInfo) -> {
                                if (result == 0 && mAllotInfo != null) {
                                    Subscription subscription = subRef.getAndSet(null);
                                    if (subscription != null) {
                                        subscription.unsubscribe();
                                    }
                                    // The request result may need some some times.Only receive 1st result
                                    if (waitGetResult.getAndSet(true)) {
                                        return;
                                    }
                                    // Each node whose MAC appears in the allotment gets its
                                    // assigned address and the group id. Nodes missing from the
                                    // allotment keep their previous values for checkMeshAddress to
                                    // judge below.
                                    mMeshAllotInfo = mAllotInfo;
                                    List<MeshAllotInfo.AddressInfo> macAddressList = mMeshAllotInfo.macAddressList;
                                    for (MeshNode node : meshNodeList) {
                                        MeshAllotInfo.AddressInfo addressInfo = macAddressList.stream()
                                                .filter(info -> Objects.equals(info.mac, node.getMac()))
                                                .findFirst()
                                                .orElse(null);
                                        if (addressInfo != null) {
                                            node.info.address = addressInfo.address;
                                            node.info.groupId = mAllotInfo.groupId;
                                        }
                                    }

                                    // This runs after the address assignment because relays are
                                    // added by address. Roots flagged for group-root duty get at
                                    // most one relay per RSSI band, never the root itself. With
                                    // other nodes at -65, -72, -75, -80 and -85: band -78..-70
                                    // picks the weakest, -75; band -86..-79 picks the strongest,
                                    // -80; band -69..0 picks the weakest, -65. An empty band adds
                                    // nothing.
                                    if (mRootNode.isSetGroupRoot) {
                                        meshNodeList.stream()
                                                .filter(node -> node != mRootNode && node.getRssi() >= -78 && node.getRssi() <= -70)
                                                .min(Comparator.comparing(MeshNode::getRssi))
                                                .ifPresent(r1 -> mRootNode.addRelayNode(r1.info.address));
                                        meshNodeList.stream()
                                                .filter(node -> node != mRootNode && node.getRssi() >= -86 && node.getRssi() <= -79)
                                                .max(Comparator.comparing(MeshNode::getRssi))
                                                .ifPresent(r2 -> mRootNode.addRelayNode(r2.info.address));
                                        meshNodeList.stream()
                                                .filter(node -> node != mRootNode && (node.getRssi() >= -69 && node.getRssi() <= 0))
                                                .min(Comparator.comparing(MeshNode::getRssi))
                                                .ifPresent(r3 -> mRootNode.addRelayNode(r3.info.address));
                                    }

                                    // Pairing goes on only if the allotted group address is at
                                    // least 0xC001 and DeviceManager accepts the node addresses;
                                    // otherwise the error page opens. For groups, the text changes
                                    // to 0 of N one second later, while pairing starts
                                    // immediately.
                                    if (mMeshAllotInfo.groupAddress >= 0xC001 && DeviceManager.checkMeshAddress(meshNodeList)) {
                                        if (!mSingleDevice) {
                                            Observable.timer(1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(mLivedRef.createOneshotAction1((mActivity, delay) -> {
                                                if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                                                    mProgressBar.setProgress(PROGRESS_FETCH_MESH_INFO);
                                                    mStatusTextView.setText(String.format(getString(R.string.txt_mesh_config_complete_count), 0, mTotalNodeCount));
                                                }
                                            }));
                                        }
                                        startMeshPair(mMeshAllotInfo, meshNodeList);
                                    } else {
                                        jumpErrorTipActivity();
                                    }
                                } else {
                                    // The count is checked before it is incremented. Failures one
                                    // to three raise it to 3, and the fourth failure stops polling
                                    // and opens the error page.
                                    if (failedRetryNumCount.get() >= 3) {
                                        LogUtil.w(TAG, "fetch mesh info remote server error");
                                        Subscription subscription = subRef.getAndSet(null);
                                        if (subscription != null) {
                                            subscription.unsubscribe();
                                        }
                                        // The request result may need some some times.Only receive 1st result
                                        if (waitGetResult.get()) {
                                            return;
                                        }
                                        jumpErrorTipActivity();
                                    } else {
                                        LogUtil.w(TAG, "retry fetch mesh info");
                                        failedRetryNumCount.getAndIncrement();
                                    }
                                }
                            });
                        }
                    })));
            // Stored so onDestroy can stop the polling.
            mFetchMeshSub = subRef.get();
        };
        // If this call failed, user has to leave this activity.
        DeviceManager.iotGetMeshNetworkSeq(
                mLivedRef.createOneshotAction1((activity, result) -> {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        if (result == 0) {
                            getMeshNetworkCodeRunnable.run();
                        } else {
                            jumpErrorTipActivity();
                        }
                    }
                }));
    }

    /**
     * Returns to AddDeviceActivity with the same room and source and a slide animation. If
     * startActivity throws, the error is logged and this activity stays open.
     */
    private void finishWithJump() {
        boolean fromRepair = false;
        LogUtil.i(TAG, "finishWithJump. FromRepair=" + fromRepair + ". Go to AddDeviceActivity");
        Intent jumpIntent = AddDeviceActivity.makeIntent(MeshPairStatusActivity.this, mRoomId, mFromSource);
        try {
            startActivity(jumpIntent);
            overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
            finish();
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        }
    }

    private void initBroadcast() {
        // Cancel broadcasts from elsewhere in the app close this screen. Both LiveEventBus
        // observers are bound to this activity's lifecycle: a gateway search result opens the
        // chooser, and a password error stores the reported password and reopens the key dialog.
        IntentFilter intentFilter = new IntentFilter(ACTION_CANCEL_PAIR);
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(mDestroyReceiver, intentFilter);
        LiveEventBus.get("search_gateway")
                .observe(this, meshInfo -> {
                    if (meshInfo instanceof SearchGatewayEvent) {
                        showChooseGatewayDialog(((SearchGatewayEvent) meshInfo).gatewayInfoList);
                    }
                });
        LiveEventBus.get("net_config_pwd_err")
                .observe(this, meshInfo -> {
                    if (meshInfo instanceof NetConfigPasswordErrEvent) {
                        mWifiPassword = ((NetConfigPasswordErrEvent) meshInfo).wifiPwd;
                        showWifiInputDialog();
                    }
                });
    }

    /**
     * Finishes on ACTION_CANCEL_PAIR with no group reset, error page or AddDevice jump.
     */
    private final BroadcastReceiver mDestroyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private void initData() {
        // A null launch intent is replaced by an empty one, so every extra falls back to its
        // default.
        Intent intent = getIntent();
        intent = intent != null ? intent : new Intent();
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        mMeshNodeGroup = intent.getParcelableArrayListExtra(KEY_MESH_GROUP);
        mManualScan = intent.getBooleanExtra(KEY_MANUAL_SCAN, false);

        if (mMeshNodeGroup != null && !mMeshNodeGroup.isEmpty()) {
            // The root is the node with the highest RSSI; with -80, -60 and -70 the root is the
            // -60 node. get() cannot fail here because the list is non-empty.
            mMeshNodeGroup.sort(Comparator.comparing(node -> node.getRssi()));
            mRootNode = mMeshNodeGroup.stream().max(Comparator.comparing(node -> node.getRssi())).get();
            mIotName = mRootNode.iotName;

            // Flags come from the root's IoT name. Group-address support is set on every node,
            // while gateway search and mesh-based network config are set on the root. Group-root
            // duty is set only when the root's scan result reports Wi-Fi not enabled.
            if (DeviceManager.supportGroupAddress(mIotName)) {
                mMeshNodeGroup.forEach(node -> node.isSupportGroup = true);
            }
            if (DeviceManager.isSingleMeshDevice(mIotName)) {
                mRootNode.isSearchAndSetGateway = true;
            }
            if(DeviceManager.isNetConfigByMesh(mIotName)) {
                mRootNode.isNetConfigByMesh = true;
            }
            if (DeviceManager.supportGroupRoot(mIotName) && !mRootNode.scanResult.isWifiEnable()) {
                mRootNode.isSetGroupRoot = true;
            }

            // Ethernet on the root later skips Wi-Fi selection and is reported in the gateway
            // usage stats.
            mEthernetEnable = mRootNode.scanResult.isEtherConnected();
            mTotalNodeCount = mMeshNodeGroup.size();
            // One node keeps its own name and runs the single-device flow. A group uses the root
            // name with the smart-word string removed, plus a fixed group suffix.
            if (mTotalNodeCount == 1) {
                mDeviceName = mRootNode.name;
                mSingleDevice = true;
            } else {
                mDeviceName = mRootNode.name.replace(getString(R.string.txt_smart), "") + "灯组";
            }

            LogUtil.i(TAG, "mesh node mac : " + mRootNode.getMac());
        } else {
            // With no nodes the activity finishes; initView and fetchMeshNodeInfo both return
            // early in that state.
            LogUtil.w(TAG, "mesh node config or info is null.");
            finish();
        }
    }

    private void initView() {
        if (isFinishing()) {
            return;
        }

        mPairImageView = findViewById(R.id.image);
        mDeviceNameView = findViewById(R.id.device_type_name);
        mStatusTextView = findViewById(R.id.progress_status);
        mProgressBar = findViewById(R.id.progress);
        mDeviceNameView.setText(mDeviceName);

        mPairImageView.setImageResource(R.drawable.pair_bg);

        // Single devices show the connecting text and progress 10 one second after start. Groups
        // show the fetch text at once and reach 10 only when the allotment arrives.
        if (mSingleDevice) {
            Observable.timer(1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(mLivedRef.createOneshotAction1((activity, delay) -> {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    mProgressBar.setProgress(PROGRESS_FETCH_MESH_INFO);
                    mStatusTextView.setText(getString(R.string.connecting_device));
                }
            }));
        } else {
            mStatusTextView.setText(getString(R.string.txt_fetch_mesh_info));
        }
    }

    /**
     * Copies into a bean the identity fields and lighting device that the native SDK pairing takes
     * from the root node.
     */
    private ScannedDeviceBean parseMeshNode(MeshNode node) {
        ScannedDeviceBean bean = new ScannedDeviceBean();
        bean.iotName = node.iotName;
        bean.iotId = node.iotId;
        bean.iotType = node.iotType;
        bean.sn = node.sn;
        bean.realDevice = node.lightingDevice;
        return bean;
    }


    private void startMeshPair(MeshAllotInfo allotInfo, List<MeshNode> nodeList) {
        // The scanner is stopped before config starts. The executor reports per-node progress and
        // a final split into succeeded and failed nodes.
        MeshDeviceScanner.getInstance().realStop();
        MeshConfigExecutor.getInstance().startConfig(this, allotInfo, mWifiName, mWifiPassword, mRootNode, nodeList, new MeshConfigExecutor.OnConfigStateChangeListener() {
            @Override
            public void onComplete(ArrayList<MeshNode> successList, ArrayList<MeshNode> failedList) {
                LogUtil.i(TAG, "mesh node config result: success - " + successList.size() + ", failed - " + failedList.size());
                // Added to the running total, so progress in a repair round counts earlier
                // successes.
                mSucceedCount += successList.size();

                // Failures in the first group round open the repair list for the failed nodes; a
                // repeat round or a single device goes to the error page. A result with no nodes
                // at all is only logged, and the flow stops there.
                if (!failedList.isEmpty()) {
                    if (!mHasRepair && !mSingleDevice) {
                        runOnUiThread(() -> showPairErrorList(failedList));
                    } else {
                        runOnUiThread(() -> jumpErrorTipActivity());
                    }
                } else if (successList.size() == 0) {
                    LogUtil.w(TAG, "mesh config node count error");
                } else {
                    if (!mSingleDevice) {
                        Observable.timer(500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(mLivedRef.createOneshotAction1((activity, delay) -> {
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                mStatusTextView.setText(getString(R.string.txt_mesh_config_gateway));
                            }
                        }));
                    }

                    // The softap network config needs the lighting device.
                    if (mRootNode.lightingDevice != null) {
                        // Roots configured over mesh register directly; other roots with a
                        // lighting device run softap config first, and registration follows from
                        // its events.
                        if(DeviceManager.isNetConfigByMesh(mIotName)) {
                            uploadMeshDeviceInfo();
                        } else {
                            // Start mesh root node softap network and register device info.
                            configMeshAP();
                        }
                    } else {
                        // No lighting device, register info now.
                        uploadMeshDeviceInfo();
                    }
                }
            }

            @Override
            public void onProgressChanged(int count) {
                // For a single device, the first finished node jumps the bar to 30. For groups,
                // progress is (succeeded + count) * 70 / total + 10, and it only ever rises and
                // never passes 100. With 4 nodes, none done earlier and count 2: 2 * 70 / 4 = 35,
                // plus 10 gives 45.
                if (mSingleDevice && count == 1) {
                    mProgressBar.setProgress(30);
                    mStatusTextView.setText(getString(R.string.config_network_for_device));
                } else {
                    int progress = (mSucceedCount + count) * 70 / mTotalNodeCount + PROGRESS_FETCH_MESH_INFO;
                    if (progress > mProgressBar.getProgress() && progress <= 100) {
                        mProgressBar.setProgress(progress);
                        mStatusTextView.setText(String.format(getString(R.string.txt_mesh_config_complete_count), mSucceedCount + count, mTotalNodeCount));
                        LogUtil.i(TAG, "mesh node config count : " + count + " -- progress -- " + progress);
                    }
                }
            }
        });
    }

    private void uploadMeshDeviceInfo() {
        LogUtil.i(TAG, "uploadMeshDeviceInfo");
        // With a chosen gateway, registration waits 2 seconds on the main scheduler. The timer is
        // stored so onDestroy can cancel it.
        boolean hasGateway = mGatewayInfo != null;
        if (hasGateway) {
            LogUtil.i(TAG, "delay to register device.");
            mDelayJumpSub = Observable.timer(2000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(aLong -> registerDevice());
        } else {
            registerDevice();
        }
    }

    private void configMeshAP() {
        LogUtil.i(TAG, "configMeshAP");
        // Softap network config of the root with the user's Wi-Fi. Cancellation or event -100
        // opens the error page, and events 3 and 5 set single-device progress to 70 and 100. Event
        // 5 also moves on to registration.
        RealNativeDeviceSdk.startPairDevice(getApplication(), FlymeAccountManager.getUid(),
                mWifiName, mWifiPassword, parseMeshNode(mRootNode), new NativeDeviceSdk.OnPairListener() {
                    @Override
                    public void onCancelPair(ScannedDeviceBean deviceBean) {
                        LogUtil.i(TAG, "RealNativeDeviceSdk.startPairDevice ： failed");
                        jumpErrorTipActivity();
                    }

                    @Override
                    public void onStateChanged(ScannedDeviceBean deviceBean, int event) {
                        LogUtil.i(TAG, "RealNativeDeviceSdk.startPairDevice status： " + event);
                        switch (event) {
                            case -100:
                                // pair failed
                                jumpErrorTipActivity();
                                break;
                            case 3:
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
                                uploadMeshDeviceInfo();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void registerDevice() {
        // Makes the registration run at most once, even when several connect-status replies report
        // connected.
        final AtomicBoolean respondDeviceState = new AtomicBoolean(false);
        final int meshType;
        // Single mesh devices register as mesh type 2 behind the chosen BLE gateway, or "none"
        // without one. The gateway id is the fixed prefix plus the MAC in lower case without
        // colons, so AA:BB:CC:DD:EE:FF gives 03abaabbccddeeff. Other groups use type 1, with the
        // root's sn and IoT id as the gateway.
        if (DeviceManager.isSingleMeshDevice(mRootNode.iotName)) {
            meshType = 2;
        } else {
            meshType = 1;
        }
        final String bleGatewayMac;
        final String gatewayDeviceId;
        if (meshType == 2) {
            bleGatewayMac = mGatewayInfo == null ? "none" : mGatewayInfo.getMac();
            gatewayDeviceId = mGatewayInfo == null ? "none" : ("03ab" + bleGatewayMac.replace(":", "").toLowerCase());
        } else {
            bleGatewayMac = mRootNode.sn;
            gatewayDeviceId = mRootNode.iotId;
        }
        final String groupRootBleMac = mRootNode.sn;

        final AtomicReference<Subscription> timeoutSubRef = new AtomicReference<>();
        final AtomicInteger checkConnectCount = new AtomicInteger();
        // Cancels the connect-status poll, then builds one entry per node from its MAC and IoT
        // name, with a millionDimming flag when supported. It registers the group under the root's
        // group id and the room; success opens naming, failure opens the error page.
        final Runnable updateAftEvent = () -> {
            Subscription timeoutSub = timeoutSubRef.getAndSet(null);
            if (timeoutSub != null) {
                timeoutSub.unsubscribe();
            }
            String  groupName = mDeviceName;
            List<MeshDeviceParams> meshDeviceList = new ArrayList<>();
            mMeshNodeGroup.forEach(node -> {
                MeshDeviceParams params = new MeshDeviceParams();
                params.setMeshType(meshType);

                params.setBleMac(node.getMac());
                params.setDeviceName(node.iotName);

                Map<String, String> extension = new HashMap<>();
                if(node.scanResult.isSupportMillionDimming()) {
                    extension.put("millionDimming", "1");
                }
                params.setExtensions(extension);
                meshDeviceList.add(params);
            });
            HashMap<String, String> addGroupExtension = new HashMap<>();

            LogUtil.i(TAG, "register mesh device: mesh type= " + meshType
                    + ", gatewayMac= " + bleGatewayMac
                    + ", groupRootBleMac=" + groupRootBleMac
                    + ", meshDeviceList= " + meshDeviceList
                    + ", iotName= " + mRootNode.iotName
                    + ", productId= " + mRootNode.productId
                    + ", groupId= " + mRootNode.info.groupId);
            DeviceManager.addMeshGroup("SM_MeshConfig", gatewayDeviceId, bleGatewayMac, groupRootBleMac, 0,
                    mRootNode.iotName, mRootNode.info.groupId,
                    groupName, mRootNode.deviceType, mRootNode.productId,
                    mRoomId, meshDeviceList, addGroupExtension,
                    mLivedRef.createOneshotAction2((activity, result, info) -> {
                        if (result == 0 && info != null) {
                            LogUtil.i(TAG, "Add Mesh group to remote service Succeed. info=" + info);
                            if (activity != null) {
                                activity.onPairDeviceSucceed(info);
                            }
                        } else {
                            LogUtil.e(TAG, "Add Mesh group to remote service Failed!!! info=" + info);
                            if (activity != null) {
                                activity.onPairDeviceFailed(result, "server_error");
                            }
                        }
                    }));
        };

        // Single mesh devices and mesh-configured roots register at once; other roots are polled
        // for connection first.
        if (DeviceManager.isSingleMeshDevice(mRootNode.iotName) || DeviceManager.isNetConfigByMesh(mRootNode.iotName)) {
            if (!respondDeviceState.getAndSet(true)) {
                updateAftEvent.run();
            }
        } else {
            // Polls every second after a 500 ms delay, and each reply raises the count. Once more
            // than 10 replies have come back without a connected result, the next tick stops
            // polling and opens the error page. A true reply registers once, and the tick after
            // that ends the poll.
            timeoutSubRef.set(Observable.interval(500, 1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(
                    mLivedRef.createRepeatAction1((activity, integer) -> {
                        if (respondDeviceState.get()) {
                            Subscription subscription = timeoutSubRef.getAndSet(null);
                            if (subscription != null) {
                                subscription.unsubscribe();
                            }
                        } else if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            if (checkConnectCount.get() > 10) {
                                Subscription subscription = timeoutSubRef.getAndSet(null);
                                if (subscription != null) {
                                    subscription.unsubscribe();
                                }
                                jumpErrorTipActivity();
                                LogUtil.w(TAG, "mesh device connect state is false");
                            } else {
                                DeviceManager.iotQueryDevicesConnectStatus(mRootNode.iotId, connectState -> {
                                    LogUtil.i(TAG, "DeviceManager.iotQueryDevicesConnectStatus : " + connectState);
                                    checkConnectCount.incrementAndGet();
                                    if (connectState != null) {
                                        if (connectState && !respondDeviceState.getAndSet(true)) {
                                            updateAftEvent.run();
                                        }
                                    }
                                });
                            }
                        }
                    })));
            mConnectStateSub = timeoutSubRef.get();
        }
    }

    /**
     * Every failure path ends here: the group reset task starts, the error page opens with the
     * root's sn when there is one, and this activity finishes.
     */
    private void jumpErrorTipActivity() {
        resetGroup();
        Intent errorTipIntent = PairErrorActivity.makeIntent(MeshPairStatusActivity.this, mRoomId, mFromSource,
                0, mRootNode != null ? mRootNode.sn : null);
        startActivity(errorTipIntent);
        finish();
    }

    private void onPairDeviceFailed(int code, String reason) {
        // Records the server code and reason before leaving for the error page.
        UsageStats.onActionAddDeviceError(code, reason);
        jumpErrorTipActivity();
        LogUtil.i(TAG, "mesh config failed : remote server error");
    }

    private void onPairDeviceSucceed(AddDeviceBean addDeviceBean) {
        // Gateway products also report whether Ethernet was connected.
        if (GatewayManager.isGateway(mIotName)) {
            UsageStats.onActionAddDeviceSucceed(mFromSource,
                    addDeviceBean.roomName,
                    mManualScan,
                    null,
                    mEthernetEnable ? 1 : 0);
        } else {
            UsageStats.onActionAddDeviceSucceed(mFromSource,
                    addDeviceBean.roomName,
                    mManualScan,
                    null);
        }
        // Opens naming for the new device and passes whether the group has more than one node. If
        // the launch throws, the error is logged and this activity stays.
        Intent configNameIntent = ConfigDeviceActivity.makeIntent(MeshPairStatusActivity.this, addDeviceBean.deviceId,
                mDeviceName, addDeviceBean.roomId, mFromSource, mManualScan, null, DeviceModel.parse(addDeviceBean.phyModel), mTotalNodeCount > 1);
        try {
            startActivity(configNameIntent);
            finish();
        } catch (Exception e) {
            LogUtil.e(TAG, "", e);
        }
    }

    private void showPairErrorList(ArrayList<MeshNode> failedGroupList) {
        // Opens the mesh list for the failed nodes while this activity stays open; pairing resumes
        // only if nodes come back through onNewIntent.
        Intent meshListIntent = MeshGroupPairActivity.makeIntent(MeshPairStatusActivity.this, mRoomId, mFromSource, true, failedGroupList);
        startActivity(meshListIntent);
        mHasRepair = true;
    }

    private void showCancelPairDialog() {
        // Only one confirmation shows at a time; a positive answer returns to AddDeviceActivity,
        // and a negative one is only logged.
        if (mCancelPairDialog != null && mCancelPairDialog.isShowing()) {
            return;
        }

        LogUtil.i(TAG, "showCancelPairDialog");
        mCancelPairDialog = ConfirmDialog.show(MeshPairStatusActivity.this,
                getString(R.string.txt_mesh_pair_cancel),
                getString(R.string.txt_mesh_pair_cancel_tip),
                getString(R.string.giveup),
                success -> {
                    LogUtil.i(TAG, "Confirm CancelPairDialog. positive=" + success);
                    if (success) {
                        finishWithJump();
                    }
                });
    }

    private void resetGroup() {
        new MeshGroupResetTask().start(MeshPairStatusActivity.this.getApplicationContext());
    }

    private void showWifiInputDialog() {
        if (mWifiInputDialog != null && mWifiInputDialog.isShowing()) {
            return;
        }
        // Prefills the current Wi-Fi name and the last password. A newly entered key is posted as
        // a net_config_retry event, and cancel returns to AddDeviceActivity.
        mWifiInputDialog = WifiKeyInputHelper.requestInputWifiKeyInternal(MeshPairStatusActivity.this, mWifiName,
                mWifiPassword, new WifiKeyInputHelper.OnWifiKeyInputListener() {
                    @Override
                    public void onInputWifiKey(NetInfo netInfo) {
                        LiveEventBus.get("net_config_retry")
                                .post(new NetConfigRetryEvent(netInfo));
                    }

                    @Override
                    public void onInputWifiKeyCancel() {
                        finishWithJump();
                    }
                });
    }

    private void showChooseGatewayDialog(List<GatewayInfo> gatewayInfoList) {
        // A visible chooser is replaced by a new one. The choice stores the gateway whose MAC
        // equals the returned value, or null if none matches, and posts the confirm flag as a
        // choose_gateway event.
        if (mChooseGatewayDialog != null && mChooseGatewayDialog.isVisible()) {
            mChooseGatewayDialog.dismissAllowingStateLoss();
        }
        mChooseGatewayDialog = ChooseGatewayDialog.show(getSupportFragmentManager(), mDeviceName, new ArrayList<>(gatewayInfoList), (confirm, ble) -> {
            mGatewayInfo = gatewayInfoList.stream().filter(info -> info.getMac().equals(ble)).findFirst().orElse(null);
            LiveEventBus.get("choose_gateway")
                    .post(new ChooseGatewayEvent(confirm));
        });
    }

    private void selectWifi() {
        // Initializes the native light SDK if needed, then opens the Wi-Fi picker; its result
        // arrives in onActivityResult under REQ_WIFI.
        RealNativeDeviceSdk.initLightSdkIfNeed(getApplication());
        Intent it = new Intent(this, NetPickerActivity.class);
        startActivityForResult(it, REQ_WIFI);
    }
}
