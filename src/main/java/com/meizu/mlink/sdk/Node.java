/*
 * Describes a remote node by id, name and NodeProtos type, with bond and proximity checks; "*" is
 * the wildcard id.
 */
package com.meizu.mlink.sdk;

import android.content.Context;

import com.meizu.mlink.NodeProtos;

public interface Node {
    public static final String NODE_ID_ANY = "*";
    public static final String NODE_ID_ALL = "*";

    public String getId();
    public String getName();
    public NodeProtos.NodeType getType();
    public boolean isBonded(Context context);
    public boolean isNearby();
}
