/*
 * Click action that just calls the dismiss callback it was given.
 */
package com.meizu.smarthome.compose.biz.timing

/**
 * 关闭面板的 action
 */
internal class DismissClickAction(
    private val onDismissRequest: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDismissRequest()
    }
}
