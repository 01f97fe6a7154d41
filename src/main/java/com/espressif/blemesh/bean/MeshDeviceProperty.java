/*
 * Base type for decoded mesh status frames. Its Factory passes a frame to the parser of the
 * requested class, matching only the exact classes listed and returning null for any other class.
 */
package com.espressif.blemesh.bean;

public abstract class MeshDeviceProperty {

    public static class Factory {

        public static MeshDeviceProperty form(byte[] dataFrame, Class<? extends MeshDeviceProperty> clazz) {
            if (clazz == MeshSensorStatusProperty.class) {
                return MeshSensorStatusProperty.from(dataFrame);
            } else if (clazz == SmartSwitchStatusBean.class) {
                return SmartSwitchStatusBean.from(dataFrame);
            } else if (clazz == LightDeviceProperty.class) {
                return LightDeviceProperty.from(dataFrame);
            }
            return null;
        }

    }
}
