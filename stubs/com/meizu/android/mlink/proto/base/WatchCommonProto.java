// Stand-in for com.meizu.android.mlink.proto.base.WatchCommonProto of the MLink library: the common
// section of a watch's advertised data (10 bytes, like CommonProto).
package com.meizu.android.mlink.proto.base;

public class WatchCommonProto extends CommonProto {
}
