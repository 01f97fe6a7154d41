/*
 * Maps a row index to key applied to the Timing there.
 */
package com.meizu.smarthome.compose.biz.timing

class ItemKey2(
    val key: (Timing) -> Any,
    val items: List<Timing>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
