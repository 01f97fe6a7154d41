/*
 * Declares an empty bonder class with no state or behavior.
 */
package com.meizu.mlink.companion.bonder;

public class WifiBonder {
}
