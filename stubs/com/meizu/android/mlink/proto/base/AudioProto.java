// Stand-in for com.meizu.android.mlink.proto.base.AudioProto of the MLink library: the audio section
// of a device's advertised data (5 bytes).
package com.meizu.android.mlink.proto.base;

public class AudioProto extends SectionProto {
    public AudioProto() {
        super(5);
    }
}
