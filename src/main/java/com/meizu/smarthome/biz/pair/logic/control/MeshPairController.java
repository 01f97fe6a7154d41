/*
 * Pairs a group of BLE mesh devices and then registers them with the server, as a
 * BasePairController subclass. The constructor wraps each scanned device in a MeshNode and picks
 * the node with the strongest signal as root. start() then runs a chain of async steps, each going
 * on only after the one before succeeds: fetch the mesh network sequence, fetch node and group
 * addresses, optionally fetch Matter bridge configs, then run MeshConfigExecutor. Progress and
 * failures go out through onPairStateChange, onPairFailed and onPairSucceed, and two LiveEventBus
 * channels feed in extra progress states and error codes. After pairing, register() sends the
 * group to the server and retries on network errors, and stop() detaches the observers, stops
 * provisioning and clears mLivedRef.
 */
package com.meizu.smarthome.biz.pair.logic.control;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.AddMeshGroupParam;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.GroupMacBean;
import com.meizu.smarthome.bean.MatterBridgeInfo;
import com.meizu.smarthome.bean.MeshAllotInfo;
import com.meizu.smarthome.bean.MeshDeviceParams;
import com.meizu.smarthome.bean.RoomBean;
import com.meizu.smarthome.biz.pair.logic.common.BasePairController;
import com.meizu.smarthome.biz.pair.logic.common.PairErrCode;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.event.custom.MqttPairStateChangeEvent;
import com.meizu.smarthome.event.custom.PairErrorEvent;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.mesh.provision.MeshConfigExecutor;
import com.meizu.smarthome.iot.mesh.provision.data.MatterBridgeConfig;
import com.meizu.smarthome.iot.mesh.provision.data.MeshNode;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.manager.RoomManager;
import com.meizu.smarthome.manager.matter.MatterManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import rx.Observable;
import rx.functions.Action1;

/**
 * Mesh设备配网控制器
 */
public class MeshPairController extends BasePairController {

    private static final String TAG = "SM_MeshPairController";

    /**
     * Progress percentage shown when provisioning begins and whenever the executor reports zero
     * completed nodes.
     */
    private static final int PROGRESS_FETCH_MESH_INFO = 10;

    /**
     * Network-error count at which registration stops retrying: the first and second errors
     * re-register, and the third reaches 3 and fails the pairing.
     */
    private static final int MAX_REGISTER_COUNT = 3;

    /**
     * Wraps this controller so each async callback gets it as its first argument; stop() clears
     * it.
     */
    private final LivedRef<MeshPairController> mLivedRef;

    /**
     * Nodes to provision, sorted by RSSI in initMeshConfig. The same list goes to
     * MeshConfigExecutor and is used to build the registration params.
     */
    private final List<MeshNode> mMeshGroup;

    private final DeviceConfigBean mConfig;

    /**
     * Node with the strongest RSSI, chosen in initMeshConfig. Its MAC, group id and device
     * identify the group in registration and in failure reports.
     */
    private MeshNode mRootNode;

    /**
     * Set by setGateWay. When it is null, registration uses "none" or the root's own identifiers,
     * and register() may skip its delay.
     */
    @Nullable
    private GatewayInfo mGatewayInfo;

    /**
     * Error code reported when provisioning completes unsuccessfully. It starts as
     * CODE_MESH_PROVISION_FAILED and is replaced by each pair_error event.
     */
    private int mCurErrCode;

    /**
     * MAC of the root node, used as the device reference in most failure reports.
     */
    private String mCurMac;

    /**
     * 1 when the root is configured over mesh, else 2. setMeshType can override it, and batch
     * registration forces 2. It is copied into each MeshDeviceParams of single registration.
     */
    private int mMeshType;

    private int mTotalNodeCount;

    /**
     * Selects the batch allotment and batch registration paths, and reverses the sort order so the
     * root sits at index 0.
     */
    private boolean mIsBatch;

    // 是否为配网一个设备
    private boolean mSingleDevice;

    /**
     * Counts network-error replies across registration retries; compared with MAX_REGISTER_COUNT.
     */
    private AtomicInteger mRetryCount = new AtomicInteger();

    /**
     * Keeps the last error code so onComplete(false) can report it instead of the generic default.
     */
    private final Observer<PairErrorEvent> mPairErrorObserver = event -> {
        mCurErrCode = event.errCode;
    };

    /**
     * Maps MQTT pairing states 1 to 5 to progress 40 to 80 in steps of 10; any other state is
     * ignored.
     */
    private final Observer<MqttPairStateChangeEvent> mPairStateObserver = event -> {
        switch (event.state) {
            case 1:
                onPairStateChange(40, StringUtil.getString(R.string.connecting_device));
                break;
            case 2:
                onPairStateChange(50, StringUtil.getString(R.string.txt_device_connected));
                break;
            case 3:
                onPairStateChange(60, StringUtil.getString(R.string.txt_wifi_connecting));
                break;
            case 4:
                onPairStateChange(70, StringUtil.getString(R.string.txt_device_syncing));
                break;
            case 5:
                onPairStateChange(80, StringUtil.getString(R.string.config_network_for_device));
                break;
            default:
                break;
        }
    };

    /**
     * Waits 200 ms on the Android main scheduler before onDelayedProvisionStart, so the first
     * progress update and the executor start run on the main thread.
     */
    private void delayStartMeshProvision() {
        Observable.timer(200, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1(MeshPairController::onDelayedProvisionStart));
    }

    /**
     * Batch allotment sends each node as its own one-MAC group, so each node can get a separate
     * group address and id.
     */
    private void fetchBatchMeshAllotInfo() {
        List<GroupMacBean> groupMacs = new ArrayList<>();
        mMeshGroup.forEach(node -> {
            List<String> macs = new ArrayList<>();
            macs.add(node.getBleMac());
            groupMacs.add(new GroupMacBean(macs));
        });
        DeviceManager.iotGetDevicesMeshInfoBatch(groupMacs, mConfig.getElementCount(), mLivedRef.createOneshotAction2((controller, innerCode, data) -> {
            if (innerCode == 0 && data != null) {
                for (MeshNode node : mMeshGroup) {
                    // Every returned group is searched for the node's MAC; if several groups
                    // match, the values of the last one stay on the node.
                    data.forEach(info -> {
                        MeshAllotInfo.AddressInfo curNodeAddressInfo = info.macAddressList.stream()
                                .filter(addressInfo -> Objects.equals(addressInfo.mac, node.getBleMac()))
                                .findFirst()
                                .orElse(null);
                        if (curNodeAddressInfo != null) {
                            node.setNodeAddress(curNodeAddressInfo.address);
                            node.setGroupAddress(info.groupAddress);
                            node.setGroupId(info.groupId);
                        }
                    });
                }
                // Checked after copying: any node left with a non-positive node or group address
                // or an empty group id fails the whole pairing. For example, a MAC absent from
                // every returned group keeps its unset values and fails here.
                for (MeshNode node : mMeshGroup) {
                    if ((node.getNodeAddress() <= 0) || (node.getGroupAddress() <= 0) || TextUtils.isEmpty(node.getGroupId())) {
                        onPairFailed(PairErrCode.CODE_SERVER_MESH_ALLOT_FAILED, mCurMac, "fetchBatchMeshAllotInfo error.");
                        return;
                    }
                }
                fetchMatterBridgetInfo();
            } else if (innerCode == 3) {
                // Inner code 3 maps to a token error and 4 to a server network error, here and in
                // the other server callbacks that receive a code.
                onPairFailed(PairErrCode.CODE_TOKEN_INVALID, mCurMac, "fetchBatchMeshAllotInfo token invalid.");
            } else if (innerCode == 4) {
                onPairFailed(PairErrCode.CODE_SERVER_NETWORK, mCurMac, "fetchBatchMeshAllotInfo network error.");
            } else {
                onPairFailed(PairErrCode.CODE_SERVER_MESH_ALLOT_FAILED, mCurMac, "fetchBatchMeshAllotInfo failed.");
            }
        }));
    }

    /**
     * Bridge configs are fetched only when the config allows BLE control, the root node's feature
     * flag is on, or the account already owns a gateway device. Otherwise provisioning starts
     * directly.
     */
    private void fetchMatterBridgetInfo() {
        DeviceManager.getAllDevices(mLivedRef.createOneshotAction1((controller, data) -> {
            boolean hasFound = false;
            // Stops at the first device whose model is a gateway; one is enough to enable the
            // bridge fetch.
            for (DeviceInfo deviceInfo : data) {
                if (DeviceCategoryManager.isGateway(deviceInfo.deviceModel)) {
                    hasFound = true;
                    break;
                }
            }
            if (mConfig.isBleControl() || mRootNode.isFeatureEnable() || hasFound) {
                List<Integer> productIds = mMeshGroup.stream().map(MeshNode::getProductId).collect(Collectors.toList());
                MatterManager.fetchBridgeInfo(productIds, mLivedRef.createOneshotAction2((controller1, innerCode, data1) -> {
                    // A non-null list counts as success even when it is empty; an empty list adds
                    // no configs and provisioning still starts.
                    if (data1 != null) {
                        if (!data1.isEmpty()) {
                            for (MeshNode node : mMeshGroup) {
                                // Each node takes the first bridge entry with its product id. An
                                // entry with no configs is skipped, and the node's label and
                                // configs stay unchanged.
                                MatterBridgeInfo curNodeDefaultBridgeInfo = data1.stream().filter(info -> (node.getProductId() == info.productId)).findFirst().orElse(null);
                                if (curNodeDefaultBridgeInfo != null && !curNodeDefaultBridgeInfo.configs.isEmpty()) {
                                    node.setLabel(curNodeDefaultBridgeInfo.label);
                                    for (MatterBridgeInfo.Config config : curNodeDefaultBridgeInfo.configs) {
                                        node.addMatterBridgeConfig(MatterBridgeConfig.from(config.type, config.attribute));
                                    }
                                } else {
                                    continue;
                                }
                            }
                        }
                        delayStartMeshProvision();
                    } else if (innerCode == 3) {
                        onPairFailed(PairErrCode.CODE_TOKEN_INVALID, mCurMac, "fetchMatterBridgetInfo token invalid.");
                    } else if (innerCode == 4) {
                        onPairFailed(PairErrCode.CODE_SERVER_NETWORK, mCurMac, "refreshMeshNetworkSeq network error.");
                    } else {
                        onPairFailed(PairErrCode.CODE_SERVER_MATTER_BRIDGE_FAILED, mCurMac, "fetchMatterBridgetInfo failed.");
                    }
                }));
            } else {
                delayStartMeshProvision();
            }
        }));
    }

    private void fetchMeshAllotInfo() {
        LogUtil.i(TAG, "call fetchMeshAllotInfo()");
        // Both allotment paths need phone network, so this is checked before either request is
        // sent.
        if (!NetWorkUtil.isNetworkAvailable(SmartHomeApp.getApp())) {
            onPairFailed(PairErrCode.CODE_NETWORK_INVALID, mCurMac, "phone network is invalid!");
            return;
        }
        if (mIsBatch) {
            fetchBatchMeshAllotInfo();
        } else {
            fetchSingleMeshAllotInfo();
        }
    }

    private void fetchSingleMeshAllotInfo() {
        // Single mode sends all MACs in one request and expects one shared group address and group
        // id for all nodes.
        List<String> macList = mMeshGroup.stream().map(MeshNode::getBleMac).collect(Collectors.toList());
        DeviceManager.iotGetDevicesMeshInfo(macList, mConfig.getElementCount(), mLivedRef.createOneshotAction2((controller, innerCode, data) -> {
            // Any non-null data is handled as success whatever innerCode is; the codes are only
            // looked at when data is null.
            if (data != null) {
                Collection<MeshAllotInfo.AddressInfo> macAddressList = data.macAddressList;
                for (MeshNode node : mMeshGroup) {
                    MeshAllotInfo.AddressInfo curNodeAddressInfo = macAddressList.stream()
                            .filter(addressInfo -> Objects.equals(addressInfo.mac, node.getBleMac()))
                            .findFirst()
                            .orElse(null);
                    // A node missing from the reply fails the pairing at once, so nodes handled
                    // earlier may already hold addresses.
                    if (curNodeAddressInfo == null) {
                        onPairFailed(PairErrCode.CODE_SERVER_MESH_ALLOT_FAILED, mCurMac, "fetchMeshAllotInfo error.");
                        return;
                    }
                    node.setNodeAddress(curNodeAddressInfo.address);
                    node.setGroupAddress(data.groupAddress);
                    node.setGroupId(data.groupId);
                }
                // 按以下信号强度区间设置relay node.
                if (!mSingleDevice) {
                    // Adds up to three relay nodes, never the root, one per RSSI band: the weakest
                    // in [-78,-70], the strongest in [-86,-79] and the weakest in [-69,0]. With
                    // root -50 and others at -60, -72, -75 and -82, the relays are -75, -82 and
                    // -60, added in that order. Nodes below -86 never become relays.
                    mMeshGroup.stream().filter(node -> !(node == mRootNode) && node.getRssi() >= -78 && node.getRssi() <= -70)
                            .min(Comparator.comparing(MeshNode::getRssi))
                            .ifPresent(node -> {
                                mRootNode.addRelayNode(node.getNodeAddress());
                            });
                    mMeshGroup.stream().filter(node -> !(node == mRootNode) && node.getRssi() >= -86 && node.getRssi() <= -79)
                            .max(Comparator.comparing(MeshNode::getRssi))
                            .ifPresent(node -> {
                                mRootNode.addRelayNode(node.getNodeAddress());
                            });
                    mMeshGroup.stream().filter(node -> !(node == mRootNode) && node.getRssi() >= -69 && node.getRssi() <= 0)
                            .min(Comparator.comparing(MeshNode::getRssi))
                            .ifPresent(node -> {
                                mRootNode.addRelayNode(node.getNodeAddress());
                            });
                }

                fetchMatterBridgetInfo();
            } else if (innerCode == 3) {
                onPairFailed(PairErrCode.CODE_TOKEN_INVALID, mCurMac, "refreshMeshNetworkSeq token invalid.");
            } else if (innerCode == 4) {
                onPairFailed(PairErrCode.CODE_SERVER_NETWORK, mCurMac, "refreshMeshNetworkSeq network error.");
            } else {
                onPairFailed(PairErrCode.CODE_SERVER_MESH_ALLOT_FAILED, mCurMac, "fetchMeshAllotInfo failed.");
            }
        }));
    }

    /**
     * observeForever registers without a lifecycle owner, so the observers stay until removeEvent
     * in stop() detaches them.
     */
    private void initEvent() {
        LiveEventBus.get("pair_error", PairErrorEvent.class).observeForever(mPairErrorObserver);
        LiveEventBus.get("pair_state_change", MqttPairStateChangeEvent.class).observeForever(mPairStateObserver);
    }

    /**
     * Called from the constructor after mIsBatch and mMeshGroup are set. Batch sorts by RSSI
     * descending and takes index 0, and single sorts ascending and takes the last, so both pick
     * the strongest node; RSSI -80, -55 and -70 give root -55. A one-node list is flagged as a
     * single device and left unsorted. An empty list makes get throw IndexOutOfBoundsException.
     */
    private void initMeshConfig() {
        mTotalNodeCount = mMeshGroup.size();
        if (mTotalNodeCount > 1) {
            if (mIsBatch) {
                mMeshGroup.sort(Comparator.comparing(MeshNode::getRssi, Comparator.reverseOrder()));
            } else {
                mMeshGroup.sort(Comparator.comparing(MeshNode::getRssi));
            }
        } else {
            mSingleDevice = true;
        }
        mRootNode = mMeshGroup.get(mIsBatch ? 0 : mMeshGroup.size() - 1);
        mRootNode.isRoot = true;
        mRootNode.isGatewaySearch = true;
        // The group flag is set only when there is more than one node.
        mRootNode.setGroup(!mSingleDevice);
        mCurMac = mRootNode.getBleMac();
        //是否mesh配网
        mMeshType = mRootNode.isNetConfigByMesh() ? 1 : 2;

        LogUtil.i(TAG, "mesh root node mac : " + mCurMac);

        if (mIsBatch) {
            // In batch mode every node is marked root, not just the strongest one; mRootNode still
            // supplies the MAC for progress and failure reports.
            mMeshGroup.forEach(node -> node.isRoot = true);
        }
    }

    /**
     * Static so it can be handed to the one-shot callback with the controller as its argument. A
     * single device shows the connecting text, and a group shows a 0-of-N count; then provisioning
     * starts.
     */
    private static void onDelayedProvisionStart(final MeshPairController controller, Long ignore) {
        if (controller.mSingleDevice) {
            controller.onPairStateChange(PROGRESS_FETCH_MESH_INFO, StringUtil.getString(R.string.connecting_device));
        } else {
            controller.onPairStateChange(PROGRESS_FETCH_MESH_INFO,
                    String.format(StringUtil.getString(R.string.txt_mesh_config_complete_count), 0, controller.mTotalNodeCount));
        }
        controller.startMeshProvision();
    }

    /**
     * Handles the result of single registration. Code 0 with data refreshes the gateway status,
     * then reports success. Code 3 reports a token error. Code 4 increments mRetryCount and
     * re-runs registerMeshDevice with the same device, SKU and room until the count reaches
     * MAX_REGISTER_COUNT, then fails the pairing. Any other code reports a server error with the
     * group root MAC.
     */
    public static void handleRegisterMeshResult(final MeshPairController controller, String gatewayMac, String mDeviceRootMac, MzBleDevice device, String skuId, long roomId, MeshPairController controller1, Integer innerCode, AddDeviceBean data) {
        if (innerCode == 0 && data != null) {
            LogUtil.i(TAG, "Add mesh device to remote service Succeed. info=" + data);
            controller.refreshGatewayStatus(gatewayMac);
            controller.onRegisterSucceed(data);
        } else if (innerCode == 3) {
            controller.onRegisterFailed(PairErrCode.CODE_TOKEN_INVALID, mDeviceRootMac, "register mesh device: token invalid");
        } else if (innerCode == 4) {
            if (controller.mRetryCount.incrementAndGet() >= MAX_REGISTER_COUNT) {
                controller.onPairFailed(PairErrCode.CODE_SERVER_NETWORK, controller.mCurMac, "register mesh device: network error.");
            } else {
                LogUtil.i(TAG, "start retry register.");
                controller.registerMeshDevice(device, skuId, roomId);
            }
        } else {
            LogUtil.e(TAG, "Add Mesh group to remote service Failed!!! info=" + data);
            controller.onRegisterFailed(PairErrCode.CODE_SERVER_REGISTER_DEVICE_FAILED, mDeviceRootMac, "register mesh device: server error");
        }
    }

    /**
     * Finds the gateway by MAC among all devices and asks for a status refresh with no callback. A
     * device without status is compared against an empty string, which never equals the non-empty
     * gateMac. If several devices match, the last device id is used.
     */
    private void refreshGatewayStatus(String gateMac) {
        // 按mac查找网关设备并刷新其状态
        if (!TextUtils.isEmpty(gateMac)) {
            AtomicReference<String> findId = new AtomicReference<>();
            DeviceManager.getAllDevices(mLivedRef.createOneshotAction1((controller, data) -> {
                data.forEach(info -> {
                    if (Objects.equals(gateMac, info.status != null ? info.status.mac : "")) {
                        findId.set(info.deviceId);
                    }
                });
                String foundId = findId.get();
                if (!TextUtils.isEmpty(foundId)) {
                    DeviceManager.fetchDeviceStatus(TAG, foundId, null);
                }
            }));
        }
    }

    /**
     * First step after start(): progress is reset to 0, the mesh network sequence is fetched, and
     * code 0 moves on to address allotment.
     */
    private void refreshMeshKey() {
        LogUtil.i(TAG, "call refreshMeshNetworkSeq()");
        if (!NetWorkUtil.isNetworkAvailable(SmartHomeApp.getApp())) {
            onPairFailed(PairErrCode.CODE_NETWORK_INVALID, mCurMac, "phone network is invalid!");
            return;
        }
        onPairStateChange(0, StringUtil.getString(R.string.txt_fetch_mesh_info));
        DeviceManager.iotGetMeshNetworkSeq(mLivedRef.createOneshotAction1((controller, innerCode) -> {
            if (innerCode == 0) {
                fetchMeshAllotInfo();
            } else if (innerCode == 3) {
                onPairFailed(PairErrCode.CODE_TOKEN_INVALID, controller.mCurMac, "refreshMeshKey token invalid.");
            } else if (innerCode == 4) {
                onPairFailed(PairErrCode.CODE_SERVER_NETWORK, controller.mCurMac, "refreshMeshKey network error.");
            } else {
                onPairFailed(PairErrCode.CODE_SERVER_MESH_SEQ_FAILED, controller.mCurMac, "refreshMeshKey failed.");
            }
        }));
    }

    /**
     * Batch registration resolves the room first. A non-positive id looks up the fixed default
     * room by name, and otherwise the room is looked up by id. A null room falls back to the
     * default name and id 0.
     */
    private void registerBatchMeshDevices(long _roomId) {
        LogUtil.i(TAG, "call registerBatchMeshDevices");
        mMeshType = 2;
        LogUtil.i(TAG, "batchRegisterDevice");
        // A one-element array so the lambda can change it; the room callback builds the request
        // only once, even if it fires again.
        boolean[] hasDo = {false};
        AtomicLong roomId = new AtomicLong(0L);
        AtomicReference<String> roomName = new AtomicReference<>("未分配");
        Runnable run = () -> {
            List<AddMeshGroupParam> params = new ArrayList<>();
            // Without a gateway, both the gateway MAC and the iot id are "none". With one, the id
            // is the fixed prefix plus the MAC lowercased without colons; AA:BB:CC:DD:EE:FF gives
            // 03abaabbccddeeff.
            String gw = mGatewayInfo == null ? "none" : mGatewayInfo.getMac();
            String gatewayIotId = mGatewayInfo == null ? "none" : "03ab" + gw.replace(":", "").toLowerCase();
            // Each node becomes its own group entry holding only itself, with its own group id,
            // SKU and name.
            mMeshGroup.forEach(node -> {
                String mDeviceRootMac = node.getBleMac();
                String groupId = node.getGroupId();
                String mDeviceRootIotName = node.getName();
                String type = String.valueOf(node.getDeviceType());
                String productId = String.valueOf(node.getProductId());
                String skuId = DeviceConfigLoader.getCurDeviceSkuId(node.getDevice().getPidSku());

                String room = roomName.get();
                long mRoomId = roomId.get();
                List<MeshDeviceParams> meshDeviceList = new ArrayList<>();
                MeshDeviceParams param = new MeshDeviceParams();
                param.setMeshType(mMeshType);
                param.setBleMac(node.getBleMac());
                param.setDeviceName(node.getIotName());
                param.setSkuId(skuId);
                param.setExtensions(new HashMap<>());
                meshDeviceList.add(param);

                AddMeshGroupParam info = new AddMeshGroupParam(gatewayIotId, gw, mDeviceRootMac,
                        groupId, mDeviceRootIotName, type, productId, mRoomId, room, meshDeviceList, null);
                params.add(info);
            });

            // Success needs code 0 and non-empty data. It refreshes the gateway status and passes
            // the resolved room id, not _roomId, to onBatchRegisterSucceed. A network error
            // retries with the original _roomId, so the room lookup runs again.
            DeviceManager.batchAddMeshGroup(TAG, params, mLivedRef.createOneshotAction2((controller, innerCode, data) -> {
                if (innerCode == 0 && data != null && data.size() > 0) {
                    LogUtil.i(TAG, "Batch Add mesh device to remote service Succeed. deviceIds=" + data);
                    controller.refreshGatewayStatus(gw);
                    controller.onBatchRegisterSucceed(roomId.get(), data);
                } else if (innerCode == 3) {
                    controller.onRegisterFailed(PairErrCode.CODE_TOKEN_INVALID, controller.mRootNode.getBleMac(), "Batch register mesh device: token invalid");
                } else if (innerCode == 4) {
                    if (mRetryCount.incrementAndGet() >= MAX_REGISTER_COUNT) {
                        controller.onPairFailed(PairErrCode.CODE_SERVER_NETWORK, controller.mCurMac, "register mesh device: network error.");
                    } else {
                        LogUtil.i(TAG, "start retry batch register.");
                        controller.registerBatchMeshDevices(_roomId);
                    }
                } else {
                    LogUtil.e(TAG, "Batch add Mesh group to remote service Failed!!!");
                    controller.onRegisterFailed(PairErrCode.CODE_SERVER_REGISTER_DEVICE_FAILED, controller.mRootNode.getBleMac(), "Batch register mesh device: server error");
                }
            }));
        };
        Action1<RoomBean> onRoomInfo = roomBean -> {
            if (!hasDo[0]) {
                hasDo[0] = true;
                roomName.set(roomBean != null ? roomBean.name : "未分配");
                roomId.set(roomBean != null ? roomBean.roomId : 0);
                run.run();
            }
        };
        if (_roomId <= 0) {
            RoomManager.getRoomInfoByName("未分配", onRoomInfo);
        } else {
            RoomManager.getRoomInfo(_roomId, onRoomInfo);
        }
    }

    /**
     * Registers the whole group as one server entry under the root's MAC and group id. For a
     * device without Wi-Fi, the gateway MAC and iot id come from mGatewayInfo or are "none". For a
     * Wi-Fi device without a gateway, they fall back to the device's own BLE MAC and iot id.
     * groupType becomes 1 only for a Wi-Fi device when a gateway is set.
     */
    private void registerMeshDevice(MzBleDevice device, String skuId, long _roomId) {
        LogUtil.i(TAG, "call registerMeshDevice");

        String mDeviceRootIotName = device.getIotName();
        String localIotId;
        String gateMac;
        int groupType = 0;
        if (!device.isWifiEnable()) {
            gateMac = mGatewayInfo == null ? "none" : mGatewayInfo.getMac();
            localIotId = mGatewayInfo == null ? "none" : "03ab" + gateMac.replace(":", "").toLowerCase();
        } else {
            gateMac = mGatewayInfo == null ? device.getBleMac() : mGatewayInfo.getMac();
            localIotId = mGatewayInfo == null
                    ? device.getIotId()
                    : "03ab" + gateMac.replace(":", "").toLowerCase();
            groupType = mGatewayInfo != null ? 1 : 0;
        }
        // bleMac代表该组父设备的mac
        String mDeviceRootMac = device.getBleMac();
        String groupId = mRootNode.getGroupId();
        // Every node's params get the SKU derived from the root device's pidSku, while
        // addMeshGroup also receives the skuId argument as a separate value.
        String curDeviceSkuId = DeviceConfigLoader.getCurDeviceSkuId(device.getPidSku());
        final String iotName = mDeviceRootIotName;
        // The config id is sent as the category code and the config type as the type, so every
        // node is registered under the root's config.
        final String categoryCode = mConfig.id;
        final String type = mConfig.type;

        List<MeshDeviceParams> meshDeviceList = new ArrayList<>();
        mMeshGroup.forEach(node -> {
            MeshDeviceParams param = new MeshDeviceParams();
            param.setMeshType(mMeshType);
            param.setBleMac(node.getBleMac());
            param.setDeviceName(node.getIotName());
            param.setSkuId(curDeviceSkuId);
            param.setExtensions(new HashMap<>());
            meshDeviceList.add(param);
        });
        HashMap<String, String> extension = new HashMap<>();
        LogUtil.i(TAG, "register mesh device: mesh type= " + mMeshType + ", gatewayMac= " + gateMac + ", groupRootBleMac=" + mDeviceRootMac + ", groupType=" + groupType +
                ", meshDeviceList= " + meshDeviceList + ", iotName= " + iotName + ", productId= " + categoryCode + ", groupId= " + groupId);

        // MeshRegisterAction is built with the gateway MAC, root MAC, device, SKU and room, the
        // same values handleRegisterMeshResult takes.
        DeviceManager.addMeshGroup(TAG, localIotId, gateMac, mDeviceRootMac, groupType,
                iotName, groupId, skuId, type, categoryCode, _roomId, meshDeviceList, extension,
                mLivedRef.createOneshotAction2(new MeshRegisterAction(this, gateMac, mDeviceRootMac, device, skuId, _roomId)));
    }

    private void removeEvent() {
        LiveEventBus.get("pair_error", PairErrorEvent.class).removeObserver(mPairErrorObserver);
        LiveEventBus.get("pair_state_change", MqttPairStateChangeEvent.class).removeObserver(mPairStateObserver);
    }

    private void startMeshProvision() {
        LogUtil.i(TAG, "call startMeshProvision()");
        // Passes the Wi-Fi credentials from the base class, the account biz id and the sorted node
        // list to the executor; its listener drives all progress and outcome reports below.
        MeshConfigExecutor.get().start(getWifiName(), getWifiPwd(), FlymeAccountManager.getBizId(), mMeshGroup,
                new MeshConfigExecutor.OnConfigStateChangeListener() {

                    @Override
                    public void onProgressChanged(int progress) {
                        // Node progress is ignored for a single device, which uses the
                        // onSingleDevice callbacks, and for counts above the total. Otherwise 0
                        // maps to 10 and n to n*100/total capped at 90; with 3 nodes, 1 gives 33
                        // and 3 gives 90.
                        if (progress > mTotalNodeCount || mSingleDevice) {
                            return;
                        }
                        // 配网过程中进度最多显示到90
                        int percent = progress == 0 ? PROGRESS_FETCH_MESH_INFO : Math.min(90, progress * 100 / mTotalNodeCount);
                        MeshPairController.this.onPairStateChange(percent, String.format(StringUtil.getString(R.string.txt_mesh_config_complete_count), progress, mTotalNodeCount));
                    }

                    @Override
                    public void onSingleDeviceConnected() {
                        MeshPairController.this.onPairStateChange(30, StringUtil.getString(R.string.txt_device_connected));
                    }

                    @Override
                    public void onSingleDeviceProvisioned() {
                        MeshPairController.this.onPairStateChange(50, StringUtil.getString(R.string.txt_mesh_provisioning));
                    }

                    @Override
                    public void onComplete(boolean result) {
                        LogUtil.i(TAG, "mesh node config result: " + result);
                        // Success shows 90, then after 200 ms on the main scheduler reports
                        // onPairSucceed with the root device.
                        if (result) {
                            if (mSingleDevice) {
                                MeshPairController.this.onPairStateChange(90, StringUtil.getString(R.string.txt_mesh_provisioned));
                            } else {
                                MeshPairController.this.onPairStateChange(90, String.format(StringUtil.getString(R.string.txt_mesh_config_complete_count), mTotalNodeCount, mTotalNodeCount));
                            }
                            Observable.timer(200
                                    , TimeUnit.MILLISECONDS
                                    , WorkerScheduler.AndroidMain.GET)
                                    .subscribe(mLivedRef.createOneshotAction1((controller, ignore) -> {
                                        onPairSucceed(mRootNode.getDevice());
                                    }));
                        } else {
                            // Failure reports the last code from a pair_error event, or the
                            // provision-failed default if none came.
                            MeshPairController.this.onPairFailed(mCurErrCode, mRootNode.getBleMac(), "mesh provision failed.");
                        }
                    }

                    @Override
                    public void onConnectFailed(String mac) {
                        // Reports the MAC given by the executor rather than the root MAC, so the
                        // node that failed to connect is the one named.
                        MeshPairController.this.onPairFailed(PairErrCode.CODE_MESH_CONNECT_GATT_FAILED, mac, "mesh gatt connect failed.");
                    }
                });
    }

    /**
     * mIsBatch and mMeshGroup must be assigned before initMeshConfig, because root selection reads
     * both. meshGroup must not be empty.
     */
    public MeshPairController(boolean isBatch, DeviceConfigBean config, List<MzBleDevice> meshGroup) {
        mLivedRef = new LivedRef<>(this);
        mCurErrCode = PairErrCode.CODE_MESH_PROVISION_FAILED;
        mMeshType = 2;
        mTotalNodeCount = 0;
        mIsBatch = false;
        mSingleDevice = false;
        mRetryCount = new AtomicInteger();
        mIsBatch = isBatch;
        mConfig = config;
        mMeshGroup = transform(meshGroup);
        initMeshConfig();
    }

    /**
     * Wraps each scanned device in a new MeshNode and keeps the input order; initMeshConfig sorts
     * the list afterwards.
     */
    private List<MeshNode> transform(List<MzBleDevice> meshGroup) {
        final List<MeshNode> outfoo = new ArrayList<>();
        meshGroup.forEach(device -> {
            outfoo.add(new MeshNode(device));
        });
        return outfoo;
    }

    MzBleDevice getRootDevice() {
        return mRootNode.getDevice();
    }

    /**
     * Runs batch or single registration. It waits first when a gateway is set, or when the root
     * has Wi-Fi and leads more than four nodes; otherwise it runs at once.
     */
    @Override
    public void register(String skuId, long roomId) {
        MzBleDevice device = mRootNode.getDevice();
        Runnable run = () -> {
            if (mIsBatch) {
                registerBatchMeshDevices(roomId);
            } else {
                registerMeshDevice(device, skuId, roomId);
            }
        };
        boolean hasGateInfo = mGatewayInfo != null || (device.isWifiEnable() && mMeshGroup.size() > 4);
        if (hasGateInfo) {
            int size = mMeshGroup.size();
            long delay = 1000 * 2;
            // 当设备一组等于或大于5个的时候，尽量拉长时间
            if (device.isWifiEnable() && size > 4) {
                long delayTimes = 1000L;
                // The default delay is 2000 ms. A Wi-Fi root with more than four nodes waits (size
                // - 2) x 1000 ms, so 5 nodes wait 3000 ms and 6 nodes wait 4000 ms.
                delay = ((size - 2) * delayTimes);
            }
            LogUtil.i(TAG, "delay to register device. time = " + delay);
            Observable.timer(delay, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(mLivedRef.createOneshotAction1((ignore, ignore2) -> {
                        run.run();
                    }));
        } else {
            run.run();
        }
    }

    /**
     * register() reads this to choose its delay, and both registration paths read it when they run
     * to build the gateway identifiers and groupType.
     */
    public void setGateWay(@Nullable GatewayInfo gatewayInfo) {
        mGatewayInfo = gatewayInfo;
    }

    /**
     * Replaces the mesh type chosen in initMeshConfig; batch registration still forces 2.
     */
    public void setMeshType(int meshType) {
        mMeshType = meshType;
    }

    /**
     * Observers are attached before the first request, so state and error events sent during the
     * chain are caught.
     */
    @Override
    public void start() {
        initEvent();
        refreshMeshKey();
    }

    /**
     * Detaches both observers, stops the shared MeshConfigExecutor, then clears mLivedRef.
     */
    @Override
    public void stop() {
        removeEvent();
        MeshConfigExecutor.get().stop();
        mLivedRef.clear();
    }
}
