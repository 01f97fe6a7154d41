/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: a button of a
 * remote. type is the key code (800 power, 811/812 temperature, 832 mode, ...).
 */
package com.tiqiaa.remote.entity;

import java.util.ArrayList;
import java.util.List;

public class Key {
    private long id;
    private String remote_id;
    private int type;
    private String name;
    private List<Infrared> infrareds = new ArrayList<>();

    public Key() {
    }

    public Key(long id, String remoteId, int type, String name, List<Infrared> infrareds) {
        this.id = id;
        this.remote_id = remoteId;
        this.type = type;
        this.name = name;
        this.infrareds = infrareds;
    }

    public long getId() { return id; }
    public String getRemote_id() { return remote_id; }
    public int getType() { return type; }
    public String getName() { return name; }
    public List<Infrared> getInfrareds() { return infrareds; }
    public void setInfrareds(List<Infrared> infrareds) { this.infrareds = infrareds; }
}
