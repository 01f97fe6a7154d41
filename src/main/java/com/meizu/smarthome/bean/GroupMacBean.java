/*
 * Wraps a list of strings under one group field, keeping the caller's list without copying.
 */
package com.meizu.smarthome.bean;

import java.util.List;

public class GroupMacBean {
    public List<String> group;

    public GroupMacBean(List<String> list){
        this.group = list;
    }
}
