/*
 * Holds the app ID passed to the captcha view's init and config.
 */
package com.meizu.smarthome.verify

object VerifyCodeManager {
    /**
     * 验证码服务的应用ID
     */
   const val APP_ID = "YOUR_CAPTCHA_APP_ID"

}
