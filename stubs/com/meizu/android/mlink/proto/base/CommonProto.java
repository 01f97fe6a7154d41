// Stand-in for com.meizu.android.mlink.proto.base.CommonProto of the MLink library: the common section
// of a device's advertised data (10 bytes).
package com.meizu.android.mlink.proto.base;

public class CommonProto extends SectionProto {
    public CommonProto() {
        super(10);
    }
}
