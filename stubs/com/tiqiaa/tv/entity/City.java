/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir uses: a city of the TV
 * provider listing.
 */
package com.tiqiaa.tv.entity;

public class City {
    private int city_id;
    private String city_name;

    public City(int cityId, String cityName) {
        this.city_id = cityId;
        this.city_name = cityName;
    }

    public int getCity_id() { return city_id; }
    public String getCity_name() { return city_name; }
}
