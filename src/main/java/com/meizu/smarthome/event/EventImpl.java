/*
 * Declares an empty public class with no fields or methods.
 */
package com.meizu.smarthome.event;

public class EventImpl {
}
