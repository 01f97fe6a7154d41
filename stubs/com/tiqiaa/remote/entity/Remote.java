/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: a remote
 * control: its brand, model, appliance type (1 TV, 2 air conditioner, 3 fan, 4 projector, 5 set-top
 * box, ...) and keys.
 */
package com.tiqiaa.remote.entity;

import java.util.ArrayList;
import java.util.List;

public class Remote {
    private String id;
    private Brand brand;
    private String model;
    private int type;
    /** true for a remote that users recorded (searchDiy), false for the library's own. */
    private boolean diy;
    private List<Key> keys = new ArrayList<>();

    public Remote() {
    }

    public Remote(String id, Brand brand, String model, int type, boolean diy, List<Key> keys) {
        this.id = id;
        this.brand = brand;
        this.model = model;
        this.type = type;
        this.diy = diy;
        this.keys = keys;
    }

    public String getId() { return id; }
    public Brand getBrand() { return brand; }
    public long getBrand_id() { return brand == null ? 0 : brand.getId(); }
    public String getModel() { return model; }
    public int getType() { return type; }
    public boolean isDiy() { return diy; }
    public List<Key> getKeys() { return keys; }
    public void setKeys(List<Key> keys) { this.keys = keys; }

    /** The first key of this type, or null. */
    public Key findKey(int keyType) {
        if (keys != null) {
            for (Key k : keys) {
                if (k.getType() == keyType) {
                    return k;
                }
            }
        }
        return null;
    }
}
