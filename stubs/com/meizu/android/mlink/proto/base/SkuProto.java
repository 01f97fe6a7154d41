// Stand-in for com.meizu.android.mlink.proto.base.SkuProto of the MLink library: the SKU section
// of a device's advertised data (12 bytes).
package com.meizu.android.mlink.proto.base;

public class SkuProto extends SectionProto {
    /** Flag bits, taken from the section's first byte (bit 2: bonded). */
    public int flags;

    public SkuProto() {
        super(12);
    }

    @Override
    public void parse(byte[] data) {
        super.parse(data);
        flags = bytes[0] & 0xff;
    }
}
