// Stand-in for the DingXiang captcha SDK (com.dx.mobile.captcha.DXCaptchaView), which no registry serves.
// The captcha service is not rebuilt and poses no puzzle: loading reports "onCaptchaJsLoaded", then
// "success" with a fresh token, as a passed check does.
package com.dx.mobile.captcha;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DXCaptchaView extends WebView {

    private static int sAllowPrivacyList;

    private String mAppId;
    private final Map<String, Object> mConfig = new HashMap<>();
    private final Map<String, String> mTokenConfig = new HashMap<>();

    public DXCaptchaView(Context context) {
        super(context);
    }

    public DXCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Which device data the SDK may collect (0: none). */
    public static void setAllowPrivacyList(int allowList) {
        sAllowPrivacyList = allowList;
    }

    public void init(String appId) {
        mAppId = appId;
    }

    public void initConfig(Map<String, Object> config) {
        mConfig.putAll(config);
    }

    public void initTokenConfig(Map<String, String> tokenConfig) {
        mTokenConfig.putAll(tokenConfig);
    }

    public void startToLoad(DXCaptchaListener listener) {
        post(() -> {
            if (listener != null) {
                listener.handleEvent(this, "onCaptchaJsLoaded", new HashMap<>());
                Map<String, String> data = new HashMap<>();
                data.put("token", mAppId + ":" + UUID.randomUUID());
                listener.handleEvent(this, "success", data);
            }
        });
    }
}
