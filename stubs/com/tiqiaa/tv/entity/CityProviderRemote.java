/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir uses: a set-top-box
 * remote that a provider hands out in a city.
 */
package com.tiqiaa.tv.entity;

public class CityProviderRemote {
    private int city_id;
    private int provider_id;
    private String remote_id;
    private String remote_name;

    public CityProviderRemote(int cityId, int providerId, String remoteId, String remoteName) {
        this.city_id = cityId;
        this.provider_id = providerId;
        this.remote_id = remoteId;
        this.remote_name = remoteName;
    }

    public int getCity_id() { return city_id; }
    public int getProvider_id() { return provider_id; }
    public String getRemote_id() { return remote_id; }
    public String getRemote_name() { return remote_name; }
}
