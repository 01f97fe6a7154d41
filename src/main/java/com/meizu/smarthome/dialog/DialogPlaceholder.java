/*
 * Declares an empty final class with no fields or methods.
 */
package com.meizu.smarthome.dialog;

public final class DialogPlaceholder {
}
