/*
 * Click callback that only forwards to onCancelClick, with no checks or state.
 */
package com.meizu.smarthome.compose.biz.timing

class SelectionTopCancelAction(private val onCancelClick: () -> Unit) : () -> Unit {

    override operator fun invoke() {
        onCancelClick()
    }
}
