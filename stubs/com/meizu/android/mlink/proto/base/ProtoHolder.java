// Stand-in for com.meizu.android.mlink.proto.base.ProtoHolder of the MLink library: marks an object that
// carries a device's advertised sections (implemented by BaseProto).
package com.meizu.android.mlink.proto.base;

public interface ProtoHolder {
}
