/*
 * Pairs a category name with a numeric type; getName returns an empty string if a null name got
 * past the @NonNull constructor hint.
 */
package com.meizu.smarthome.biz.ir.bean;

import androidx.annotation.NonNull;

public class RemoteCategory {
    private String name;
    private int type;

    public RemoteCategory(@NonNull String name, int type) {
        this.name = name;
        this.type = type;
    }
    @NonNull
    public String getName() {
        return name == null ? "" : name;
    }

    public int getType() {
        return type;
    }
}
