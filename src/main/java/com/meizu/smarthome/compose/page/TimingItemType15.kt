/*
 * Maps a lazy-list index to that item's content type by applying contentType to items[index].
 */
package com.meizu.smarthome.compose.page

import com.meizu.smarthome.bean.TimingTaskBean

internal class TimingItemType15(
    private val contentType: (TimingTaskBean.Timing) -> Any?,
    private val items: List<TimingTaskBean.Timing>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
