/*
 * Adapts a per-item content-type function to take a list index, looking the item up first.
 */
package com.meizu.smarthome.compose.page

import com.meizu.smarthome.bean.TimingTaskBean

class ItemContentTypeLambda(
    private val contentType: (TimingTaskBean.Timing) -> Any?,
    private val items: List<TimingTaskBean.Timing>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
