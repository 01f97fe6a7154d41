/*
 * Declares a final class with no declared fields or methods, so it carries no behaviour.
 */
package com.meizu.smarthome.util;

public final class EmptyUtilStub {
}
