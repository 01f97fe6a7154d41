/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir uses: a TV service
 * provider (cable or IPTV operator) of a city.
 */
package com.tiqiaa.tv.entity;

public class TvProvider {
    private int id;
    private String name;

    public TvProvider(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }
}
