// Stand-in for com.meizu.android.mlink.proto.base.BaseProto of the MLink library: a device's advertised
// data as a common section plus further sections, registered by key (their class name) in the order added.
package com.meizu.android.mlink.proto.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseProto implements ProtoHolder {
    protected CommonProto commonProto;
    private final List<SectionProto> order = new ArrayList<>();
    private final Map<String, SectionProto> sections = new LinkedHashMap<>();

    protected BaseProto(CommonProto commonProto) {
        this.commonProto = commonProto;
    }

    public CommonProto getCommonProto() {
        return commonProto;
    }

    /** Adds the section to the parse order and registers it. */
    protected void setOrderAsAdd(SectionProto proto) {
        order.add(proto);
        registerProto(proto);
    }

    /** Registers (or replaces) the section under its key. */
    protected void registerProto(SectionProto proto) {
        sections.put(getKey(proto), proto);
        for (int i = 0; i < order.size(); i++) {
            if (getKey(order.get(i)).equals(getKey(proto))) {
                order.set(i, proto);
            }
        }
    }

    protected String getKey(SectionProto proto) {
        return proto.getClass().getName();
    }

    protected SectionProto getProtoFromList(String key) {
        return sections.get(key);
    }

    /** Fills the common section, then each section in order, from consecutive bytes. */
    public void parse(byte[] data) {
        int offset = 0;
        offset = parseSection(commonProto, data, offset);
        for (SectionProto p : order) {
            offset = parseSection(p, data, offset);
        }
    }

    private static int parseSection(SectionProto p, byte[] data, int offset) {
        int size = p.bytes.length;
        byte[] part = new byte[size];
        if (data != null && offset < data.length) {
            System.arraycopy(data, offset, part, 0, Math.min(size, data.length - offset));
        }
        p.parse(part);
        return offset + size;
    }
}
