/*
 * Declares an empty final class that has no fields or methods.
 */
package com.meizu.smarthome;

public final class SlotHolderDelta {
}
