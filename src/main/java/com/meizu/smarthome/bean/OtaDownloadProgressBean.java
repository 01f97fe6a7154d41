/*
 * Holds one device id with two integer OTA progress values.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class OtaDownloadProgressBean {
    public String deviceId;
    public int otaProgress;
    public int tlkOtaProgress;
}
