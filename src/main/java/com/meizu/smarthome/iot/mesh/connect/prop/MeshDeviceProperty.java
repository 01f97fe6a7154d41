/*
 * Base type for decoded device properties. Factory.form picks a decoder by comparing the requested
 * class for identity with the sensor, switch and light types.
 */
package com.meizu.smarthome.iot.mesh.connect.prop;

public abstract class MeshDeviceProperty {
    public MeshDeviceProperty() {
    }

    public static class Factory {
        public static MeshDeviceProperty form(byte[] value, Class<? extends MeshDeviceProperty> propClass) {
            if (propClass == SensorDeviceProperty.class) {
                return SensorDeviceProperty.from(value);
            } else if (propClass == SwitchDeviceProperty.class) {
                return SwitchDeviceProperty.from(value);
            } else if (propClass == LightDeviceProperty.class) {
                return LightDeviceProperty.from(value);
            }
            // Any other class, including a subclass of these three, gets null.
            return null;
        }
    }
}
