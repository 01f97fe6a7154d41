package com.meizu.smarthome.biz.ir.bean;

import java.util.Locale;

/**
 * A remote brand as listed on the brand page: id, display name and pinyin. The first letter
 * ("A".."Z", or "#" for anything else) files the brand under its index section; a Chinese name
 * takes the first letter of its pinyin.
 */
public class BrandBean {
    private final long id;
    private final String name;
    private final String pinyin;
    private final String firstLetter;

    public BrandBean(long id, String name, String pinyin) {
        this.id = id;
        this.name = name;
        this.pinyin = pinyin;
        this.firstLetter = computeFirstLetter(name, pinyin);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    private static String computeFirstLetter(String name, String pinyin) {
        char c = 0;
        if (name != null && !name.isEmpty()) {
            c = name.charAt(0);
            // A CJK character is indexed by its pinyin.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                c = pinyin != null && !pinyin.isEmpty() ? pinyin.charAt(0) : 0;
            }
        }
        String letter = String.valueOf(c).toUpperCase(Locale.ROOT);
        return letter.length() == 1 && letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z' ? letter : "#";
    }
}
