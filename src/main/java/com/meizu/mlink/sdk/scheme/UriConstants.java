/*
 * Shared strings for MLink URIs and intents: the default scheme, the broadcast actions and
 * category, the payload extra key, and the sync query keys and values.
 */
package com.meizu.mlink.sdk.scheme;

public interface UriConstants {

    String SCHEME = "mlink";

    String ACTION = "com.meizu.mlink.PDU_RECEIVED";

    String CATEGORY_USE_PROTO3 = "meizu.intent.category.USE_PROTOBUF3";

    String SYNC_ACTION = "com.meizu.mlink.PDU_SYNC";

    String KEY_PAYLOAD = "key.payload";

    String KEY_QUERY_SYNC = "_msync_";

    // 同步节点的版本号
    String KEY_QUERY_SYNC_VERSION = "_msync_version_";

    String VAL_QUERY_SYNC_ANY = ".";

    String VAL_QUERY_SYNC_ALL = "*";
}
