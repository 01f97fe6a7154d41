/*
 * Returns null for any input, ignoring the item it is given.
 */
package com.meizu.smarthome.compose.page

internal object TimingItemNullKey13 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
