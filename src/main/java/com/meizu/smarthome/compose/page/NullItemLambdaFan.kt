/*
 * Ignores its argument and returns null for every input, nullable or not.
 */
package com.meizu.smarthome.compose.page

object NullItemLambdaFan : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
