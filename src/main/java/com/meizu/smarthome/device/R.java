package com.meizu.smarthome.device;

public final class R {

    private R() {
    }
}
