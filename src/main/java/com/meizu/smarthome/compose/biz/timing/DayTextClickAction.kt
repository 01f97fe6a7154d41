/*
 * Click callback that passes the inverse of the captured checked value to onClick.
 */
package com.meizu.smarthome.compose.biz.timing

class DayTextClickAction(
    private val onClick: (Boolean) -> Unit,
    private val checked: Boolean,
) : () -> Unit {

    override operator fun invoke() {
        onClick(!checked)
    }
}
