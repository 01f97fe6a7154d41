// Stand-in for the DingXiang captcha SDK (com.dx.mobile.captcha), which no registry serves: the listener
// of the captcha view's events.
package com.dx.mobile.captcha;

import android.webkit.WebView;

import java.util.Map;

public interface DXCaptchaListener {
    void handleEvent(WebView webView, String eventName, Map<String, String> data);
}
