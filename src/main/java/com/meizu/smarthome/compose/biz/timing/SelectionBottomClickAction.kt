/*
 * Click callback that calls onClick only when disable is false, otherwise does nothing.
 */
package com.meizu.smarthome.compose.biz.timing

class SelectionBottomClickAction(
    private val disable: Boolean,
    private val onClick: () -> Unit,
) : () -> Unit {

    override operator fun invoke() {
        if (!disable) onClick()
    }
}
