/*
 * Click handler that passes onClick the inverse of the checked value captured when it was built.
 */
package com.meizu.smarthome.compose.page

internal class DayTextClickAction(
    private val onClick: (checked: Boolean) -> Unit,
    private val checked: Boolean,
) : () -> Unit {
    override fun invoke() {
        onClick.invoke(!checked)
    }
}
