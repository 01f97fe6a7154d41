/*
 * In-memory singleton holding the current token plus a persisted copy of the last non-empty one.
 * setToken(null) clears only the current token and leaves getOldToken's value intact. getOldToken
 * loads the stored copy from shared preferences whenever its field is still null.
 */
package com.meizu.iot.sdk.account;

import android.text.TextUtils;

import com.meizu.iot.sdk.DefaultSharedPrefs;

/**
 * Token 缓存。缓存没有过期时间，由外部进行控制。
 */
public final class FlymeTokenCache {
    private String oldToken;
    private String token;

    private static final FlymeTokenCache INSTANCE = new FlymeTokenCache();

    private FlymeTokenCache() {
    }

    public static FlymeTokenCache getInstance() {
        return INSTANCE;
    }

    public String getOldToken() {
        if (oldToken == null) {
            oldToken = DefaultSharedPrefs.getString("f_old_token");
        }
        return oldToken;
    }

    public String getToken() {
        return token;
    }

    public boolean hasToken() {
        return !TextUtils.isEmpty(token);
    }

    public void setToken(String token) {
        this.token = token;
        if (!TextUtils.isEmpty(token)) {
            oldToken = token;
            DefaultSharedPrefs.putString("f_old_token", token);
        }
    }
}
