/*
 * Click handler that forwards each invocation unchanged to onCancelClick.
 */
package com.meizu.smarthome.compose.page

internal class SelectionTopCancelClickAction(
    private val onCancelClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCancelClick()
    }
}
