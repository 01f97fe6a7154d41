package com.meizu.smarthome.iot;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int state_device_bound = 0x7f12038e;

        public static final int state_get_ip = 0x7f120390;

        public static final int state_wifi_connected = 0x7f120393;
        public static final int state_wifi_connecting = 0x7f120394;

    }
}
