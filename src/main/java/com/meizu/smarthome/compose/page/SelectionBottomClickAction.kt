/*
 * Click handler that forwards to onClick only while disable is false and drops clicks otherwise.
 */
package com.meizu.smarthome.compose.page

internal class SelectionBottomClickAction(
    private val disable: Boolean,
    private val onClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (!disable) {
            onClick.invoke()
        }
    }
}
