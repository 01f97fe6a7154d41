/*
 * Records the start, success and error times of an OTA run as epoch milliseconds. toString prints
 * the elapsed milliseconds from start to success and from start to error, along with each time
 * formatted in the device locale. The text is built once and cached in a private field.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Keep
public class OtaTimeBean {

    public long otaStartTime; //ota开始时间
    public long otaSuccessTime; //ota成功结束时间
    public long otaErrorTime;//ota失败结束时间

    /**
     * Caches the toString text after the first call, so later changes to the three times do not
     * appear in the log text.
     */
    private String string;

    @NonNull
    @Override
    public String toString() {
        if (string != null) {
            return string;
        }

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

        // The differences are raw milliseconds. For example, start 1000 and success 4500 give
        // 3500, and a time still at 0 gives a negative value.
        string = "OtaTimeBean{" +
                "(succeed-start)=" + (otaSuccessTime - otaStartTime) +
                ", (error-start)=" + (otaErrorTime - otaStartTime) +
                ", start=" + dateFormat.format(new Date(otaStartTime)) +
                ", succeed=" + dateFormat.format(new Date(otaSuccessTime)) +
                ", error=" + dateFormat.format(new Date(otaErrorTime)) +
                '}';
        return string;
    }
}
