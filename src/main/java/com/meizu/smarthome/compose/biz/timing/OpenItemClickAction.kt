/*
 * Click action that reports the OPEN action type to the item-click callback.
 */
package com.meizu.smarthome.compose.biz.timing

/**
 * 开启项点击 action
 */
internal class OpenItemClickAction(
    private val onItemClick: (TimingActionType) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onItemClick(TimingActionType.OPEN)
    }
}
