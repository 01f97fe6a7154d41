/*
 * Empty final class that declares no members.
 */
package com.meizu.smarthome.iot.pair;

public final class PairPlaceholder {
}
