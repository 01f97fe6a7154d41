/*
 * Room type converters that store a NodeProtos.NodeType as its integer number and read it back,
 * with -1 standing for a null or UNRECOGNIZED type.
 */
package com.meizu.mlink.companion.db;

import androidx.room.TypeConverter;

import com.meizu.mlink.NodeProtos;

public class CompanionTypeConverter {
    @TypeConverter
    public int fromCompanionType(NodeProtos.NodeType nodeType) {
        if (nodeType == null || nodeType == NodeProtos.NodeType.UNRECOGNIZED) {
            return -1;
        }
        return nodeType.getNumber();
    }

    @TypeConverter
    public NodeProtos.NodeType toCompanionType(int typeCode) {
        NodeProtos.NodeType nodeType;
        if (typeCode > -1) {
            nodeType = NodeProtos.NodeType.forNumber(typeCode);
        } else {
            nodeType = NodeProtos.NodeType.UNUSED;
        }
        // Negative codes and codes that forNumber has no constant for both read back as UNUSED, so
        // a stored -1 never restores null.
        return nodeType == null ? NodeProtos.NodeType.UNUSED : nodeType;
    }
}
