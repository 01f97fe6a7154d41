/*
 * Maps a lazy-list index to that item's key by applying key to items[index].
 */
package com.meizu.smarthome.compose.page

import com.meizu.smarthome.bean.TimingTaskBean

internal class TimingItemKey18(
    private val key: (TimingTaskBean.Timing) -> Any,
    private val items: List<TimingTaskBean.Timing>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
