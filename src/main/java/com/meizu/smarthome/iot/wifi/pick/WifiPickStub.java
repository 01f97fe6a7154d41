/*
 * Declares an empty final class with no members.
 */
package com.meizu.smarthome.iot.wifi.pick;

public final class WifiPickStub {
}
