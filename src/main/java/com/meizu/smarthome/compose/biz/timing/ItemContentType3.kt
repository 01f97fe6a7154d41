/*
 * Finds the Timing at a row index and returns what contentType gives for it.
 */
package com.meizu.smarthome.compose.biz.timing

class ItemContentType3(
    val contentType: (Timing) -> Any?,
    val items: List<Timing>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
