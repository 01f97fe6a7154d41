/*
 * Runs mesh pairing, then MQTT pairing, for the same device group. The MQTT stage targets the mesh
 * controller's root device. start() runs only the mesh stage, and its pair success starts the MQTT
 * stage. The final pair success reported outward comes from the MQTT stage. Progress maps mesh
 * into the first half and adds half of the MQTT progress on top. setPairStateListener must be
 * called before start(), since it is what links the stages.
 */
package com.meizu.smarthome.biz.pair.logic.control;

import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.biz.pair.logic.common.BasePairController;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.scan.MzBleDevice;

import java.util.List;

/**
 * Mesh + MQTT双配网
 * 只要聚合两个配网流程的所有接口即可。
 * 配网阶段的进度需要均分，占50%
 */
public class DualPairController extends BasePairController {
    private final MeshPairController mFirstPair;
    private final MqttPairController mLastPair;

    /**
     * Last scaled mesh progress, used as the base that MQTT progress is added to.
     */
    private int mMeshProgress;

    public DualPairController(boolean isSubGroup, DeviceConfigBean config, List<MzBleDevice> devices) {
        mFirstPair = new MeshPairController(isSubGroup, config, devices);
        // The MQTT device is fixed here from getRootDevice(), so it reflects the root device at
        // construction time.
        mLastPair = new MqttPairController(config, mFirstPair.getRootDevice());
    }

    @Override
    public void initMqttInfo(String ssid, String password, String flymeUid) {
        // Both stages need the credentials; the MQTT stage reads them when it starts.
        mFirstPair.initMqttInfo(ssid, password, flymeUid);
        mLastPair.initMqttInfo(ssid, password, flymeUid);
    }

    @Override
    public void start() {
        // The MQTT stage has no start here; it is started only from the mesh listener's
        // onPairSucceed.
        mFirstPair.start();// mesh来开始
    }

    @Override
    public void stop() {
        // Both stages are stopped whichever one is running.
        mFirstPair.stop();
        mLastPair.stop();
    }


    @Override
    public void register(String name, long roomId) {
        // Registration always goes through the mesh controller, with mesh type 1 set first. The
        // MQTT controller's register is never called from here.
        mFirstPair.setMeshType(1);
        mFirstPair.register(name, roomId);
    }

    @Override
    public void setPairStateListener(PairStateListener listener) {
        // Stores the outer listener so the protected helpers used below can reach it.
        super.setPairStateListener(listener);
        mFirstPair.setPairStateListener(new PairStateListener() {

            @Override
            public void onPairSucceed(MzBleDevice bleDevice) {// mesh配网成功，开始Mqtt配网，并继续上报Mqtt进度给外部
                mLastPair.start();
            }

            @Override
            public void onBatchRegisterSucceed(long roomId, List<String> groupIds) {
                DualPairController.this.onBatchRegisterSucceed(roomId, groupIds);
            }

            @Override
            public void onPairStateChange(int progress, String tip) {
                // Mesh progress is halved and truncated, for example 80 becomes 40 and 45 becomes
                // 22.
                mMeshProgress = (int) (progress * 0.5);
                DualPairController.this.onPairStateChange(mMeshProgress, tip);
            }

            @Override
            public void onRegisterSucceed(AddDeviceBean bean) {
                DualPairController.this.onRegisterSucceed(bean);
            }

            @Override
            public void onRegisterFailed(int errCode, String mac, String errMsg) {
                DualPairController.this.onRegisterFailed(errCode, mac, errMsg);
            }

            @Override
            public void onPairFailed(int errCode, String mac, String errMsg) {
                DualPairController.this.onPairFailed(errCode, mac, errMsg);
            }
        });

        mLastPair.setPairStateListener(new PairStateListener() {

            @Override
            public void onPairSucceed(MzBleDevice bleDevice) {// 两阶段配网都结束
                DualPairController.this.onPairSucceed(bleDevice);
            }

            @Override
            public void onBatchRegisterSucceed(long roomId, List<String> groupIds) {

                DualPairController.this.onBatchRegisterSucceed(roomId, groupIds);
            }

            @Override
            public void onPairStateChange(int progress, String tip) {
                // For example, mesh finishing at 100 leaves a base of 50, and MQTT at 60 then
                // gives 50 + 30 = 80.
                int lastProgress = (int) (mMeshProgress + progress * 0.5);
                // The MQTT tips at 10 and 20 (connecting, connected) are replaced by null, so the
                // outer listener gets no tip for those steps.
                if (progress < 40) {
                    tip = null;// 不用再汇报原tip
                }
                DualPairController.this.onPairStateChange(lastProgress, tip);
            }

            @Override
            public void onRegisterSucceed(AddDeviceBean bean) {

                DualPairController.this.onRegisterSucceed(bean);
            }

            @Override
            public void onRegisterFailed(int errCode, String mac, String errMsg) {

                DualPairController.this.onRegisterFailed(errCode, mac, errMsg);
            }

            @Override
            public void onPairFailed(int errCode, String mac, String errMsg) {

                DualPairController.this.onPairFailed(errCode, mac, errMsg);
            }
        });
    }

    /**
     * Only the mesh stage receives the gateway.
     */
    public void setGateWay(GatewayInfo info) {
        mFirstPair.setGateWay(info);
    }
}
