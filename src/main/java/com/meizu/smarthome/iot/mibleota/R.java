package com.meizu.smarthome.iot.mibleota;

public final class R {
    private R() {

    }
}
