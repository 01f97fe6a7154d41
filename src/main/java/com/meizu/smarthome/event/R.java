package com.meizu.smarthome.event;

public final class R {
    private R() {
    }
}
