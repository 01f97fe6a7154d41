// Stand-in for com.meizu.android.mlink.proto.base.DeviceIdSubProto of the MLink library: the device id
// section (8 bytes, one big-endian long).
package com.meizu.android.mlink.proto.base;

import java.nio.ByteBuffer;

public class DeviceIdSubProto extends SectionProto {
    public long deviceId;

    public DeviceIdSubProto() {
        super(8);
    }

    @Override
    public void parse(byte[] data) {
        super.parse(data);
        deviceId = ByteBuffer.wrap(bytes).getLong();
    }

    @Override
    public byte[] getBytes() {
        return ByteBuffer.allocate(8).putLong(deviceId).array();
    }
}
