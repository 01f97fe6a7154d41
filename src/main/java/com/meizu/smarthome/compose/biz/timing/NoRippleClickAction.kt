/*
 * Click action for the close button that only calls the dismiss callback.
 */
package com.meizu.smarthome.compose.biz.timing

/**
 * 无涟漪点击 action（关闭按钮）
 */
internal class NoRippleClickAction(
    private val onDismissRequest: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismissRequest()
    }
}
