// Stand-in for com.meizu.android.mlink.proto.base.MacAddressSubProto of the MLink library: the MAC address
// section (6 bytes), kept as "AA:BB:CC:DD:EE:FF".
package com.meizu.android.mlink.proto.base;

public class MacAddressSubProto extends SectionProto {
    public String macAddress;

    public MacAddressSubProto() {
        super(6);
    }

    @Override
    public void parse(byte[] data) {
        super.parse(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        macAddress = sb.toString();
    }
}
