/*
 * Holds a fixed id, name and type for a provider, where type is meant to be one of the three
 * constants; the getters return an empty string in place of a null id or name.
 */
package com.meizu.smarthome.biz.ir.bean;

public  class Provider {
    public static final int TYPE_TV_REMOTE = 1;
    public static final int TYPE_NOR = 2;
    public static final int TYPE_OTHER = 3;

    private final String id;
    private final String name;
    private final int type;

    public Provider(String id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public int getType() {
        return type;
    }
}
