/*
 * Adapts a per-item key function to take an index, computing key(items[index]); out-of-range
 * indexes throw.
 */
package com.meizu.smarthome.compose.page

import com.meizu.smarthome.bean.TimingTaskBean

class ItemKeyLambda(
    private val key: (TimingTaskBean.Timing) -> Any,
    private val items: List<TimingTaskBean.Timing>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
