/*
 * Holds the reply to a sent command: code, message, success flag, and optional Data with a message
 * serial number, push outcome and push time.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

@Keep
public class IotCommandResult {
    public String code;
    public String message;
    public boolean success;
    public Data data;

    @Override
    public String toString() {
        return "IotCommandResult{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", success=" + success +
                ", data=" + data +
                '}';
    }

    @Keep
    public static class Data {
        public String msgSn;
        public boolean pushSuccess;
        public long pushTimestamp;

        /**
         * pushTimestamp is left out of this string form.
         */
        @Override
        public String toString() {
            return "Data{" +
                    "msgSn='" + msgSn + '\'' +
                    ", pushSuccess=" + pushSuccess +
                    '}';
        }
    }

}
