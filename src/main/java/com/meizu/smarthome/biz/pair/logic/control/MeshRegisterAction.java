/*
 * Packs the arguments of a mesh register request into one action for LivedRef. When call runs, it
 * passes them, together with the cast target, error code and bean, to
 * MeshPairController.handleRegisterMeshResult.
 */
package com.meizu.smarthome.biz.pair.logic.control;

import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.util.LivedRef;

public final class MeshRegisterAction implements LivedRef.RefAction2 {
    public final MeshPairController controller;
    public final String wifiName;
    public final String wifiPwd;
    public final MzBleDevice device;
    public final String flymeUid;
    public final long roomId;

    public MeshRegisterAction(MeshPairController controller, String wifiName, String wifiPwd, MzBleDevice device, String flymeUid, long roomId) {
        this.controller = controller;
        this.wifiName = wifiName;
        this.wifiPwd = wifiPwd;
        this.device = device;
        this.flymeUid = flymeUid;
        this.roomId = roomId;
    }

    /**
     * The casts require target to be a MeshPairController, errCode an Integer and bean an
     * AddDeviceBean; any other type throws ClassCastException.
     */
    @Override
    public final void call(Object target, Object errCode, Object bean) {
        MeshPairController.handleRegisterMeshResult(this.controller, this.wifiName, this.wifiPwd, this.device, this.flymeUid, this.roomId, (MeshPairController)target, (Integer)errCode, (AddDeviceBean)bean);
    }
}
