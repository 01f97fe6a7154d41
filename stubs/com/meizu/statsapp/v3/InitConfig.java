// Stand-in for the Flyme analytics SDK (com.meizu.statsapp.v3), which no registry serves: its settings.
package com.meizu.statsapp.v3;

public class InitConfig {

    boolean offline;

    /** Offline: events stay on the device and are never uploaded. */
    public InitConfig setOffline(boolean offline) {
        this.offline = offline;
        return this;
    }
}
