package com.meizu.smarthome.biz.ir.bean;

/**
 * One key of a remote that has no fixed place on the control page (an "extra" key): its id, key
 * type and display name. The name getter never returns null.
 */
public class RemoteKey {
    private final long id;
    private final int type;
    private final String name;

    public RemoteKey(long id, int type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name == null ? "" : name;
    }
}
