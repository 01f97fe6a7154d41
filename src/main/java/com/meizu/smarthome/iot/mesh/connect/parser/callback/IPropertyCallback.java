/*
 * Receives each property decoded by PropertyMessageParser; the value is null when decoding failed.
 */
package com.meizu.smarthome.iot.mesh.connect.parser.callback;

import com.meizu.smarthome.iot.mesh.connect.prop.MeshDeviceProperty;

public interface IPropertyCallback extends IParseCallback {
    /**
     * 设备参数回复
     */
    default void onGetMeshDeviceProp(MeshDeviceProperty prop){}
}
