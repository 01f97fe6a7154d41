// Stand-in for com.meizu.android.mlink.proto.base.BatteryProto of the MLink library: the battery section
// of a device's advertised data (3 bytes).
package com.meizu.android.mlink.proto.base;

public class BatteryProto extends SectionProto {
    public BatteryProto() {
        super(3);
    }
}
