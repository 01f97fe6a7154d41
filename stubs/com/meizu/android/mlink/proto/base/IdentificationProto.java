// Stand-in for com.meizu.android.mlink.proto.base.IdentificationProto of the MLink library: the identification section
// of a device's advertised data (16 bytes).
package com.meizu.android.mlink.proto.base;

public class IdentificationProto extends SectionProto {
    public IdentificationProto() {
        super(16);
    }
}
