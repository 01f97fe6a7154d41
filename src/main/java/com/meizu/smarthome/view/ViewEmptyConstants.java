/*
 * Declares an empty final class with no fields or methods.
 */
package com.meizu.smarthome.view;

public final class ViewEmptyConstants {

}
