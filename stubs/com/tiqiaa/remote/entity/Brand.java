/*
 * Stand-in for the IR-code library (com.tiqiaa.*) that biz/ir and ir/ircode use: an appliance
 * brand with its names in each language.
 */
package com.tiqiaa.remote.entity;

public class Brand {
    private long id;
    private String brand_cn;
    private String brand_en;
    private String brand_tw;
    private String brand_other;
    private String pinyin;

    public Brand() {
    }

    public Brand(long id, String brandCn, String brandEn, String brandTw, String brandOther, String pinyin) {
        this.id = id;
        this.brand_cn = brandCn;
        this.brand_en = brandEn;
        this.brand_tw = brandTw;
        this.brand_other = brandOther;
        this.pinyin = pinyin;
    }

    public long getId() { return id; }
    public String getBrand_cn() { return brand_cn; }
    public String getBrand_en() { return brand_en; }
    public String getBrand_tw() { return brand_tw; }
    public String getBrand_other() { return brand_other; }
    public String getPinyin() { return pinyin; }

    /** Whether any of the names or the pinyin contains keyword, ignoring case. */
    public boolean matches(String keyword) {
        String k = keyword.toLowerCase(java.util.Locale.ROOT);
        for (String s : new String[]{brand_cn, brand_en, brand_tw, brand_other, pinyin}) {
            if (s != null && s.toLowerCase(java.util.Locale.ROOT).contains(k)) {
                return true;
            }
        }
        return false;
    }
}
