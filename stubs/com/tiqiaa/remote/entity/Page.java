/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: a paged query
 * for remotes: appliance type, brand (0 = any), keyword, language and the page number (from 0).
 */
package com.tiqiaa.remote.entity;

public class Page {
    public static final int PAGE_SIZE = 30;

    private int appliance_type;
    private long brand_id;
    private String keyword;
    private int lang;
    private int page;

    public int getAppliance_type() { return appliance_type; }
    public void setAppliance_type(int appliance_type) { this.appliance_type = appliance_type; }
    public long getBrand_id() { return brand_id; }
    public void setBrand_id(long brand_id) { this.brand_id = brand_id; }
    public String getKeyword() { return keyword; }
    public void setKeyword(String keyword) { this.keyword = keyword; }
    public int getLang() { return lang; }
    public void setLang(int lang) { this.lang = lang; }
    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
}
