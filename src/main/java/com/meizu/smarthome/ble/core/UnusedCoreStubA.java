/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.meizu.smarthome.ble.core;

public final class UnusedCoreStubA {
}
