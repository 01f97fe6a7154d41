/*
 * Combines two callbacks into one that runs first and then second, but only when second is
 * non-null.
 */
package com.meizu.smarthome.compose.ui

internal class DualActionRunner(
    private val first: () -> Unit,
    private val second: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        first()
        second?.invoke()
    }
}
