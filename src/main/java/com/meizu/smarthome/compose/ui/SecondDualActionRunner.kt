/*
 * One no-argument callable that runs first and then second, skipping second when it is null.
 */
package com.meizu.smarthome.compose.ui

internal class SecondDualActionRunner(
    private val first: () -> Unit,
    private val second: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        first()
        second?.invoke()
    }
}
