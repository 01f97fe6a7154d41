/*
 * Declares an empty repository class with no data or behavior.
 */
package com.meizu.mlink.companion.data;

public class CompanionRepository {
}
