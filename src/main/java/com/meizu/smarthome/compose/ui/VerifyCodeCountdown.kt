/*
 * Counts a produced state down once per second, stepping its value until it reaches 1, then calls
 * onFinish and stops if callOnFinish is set.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal suspend fun VerifyCodeCountdown(
    scope: ProduceStateScope<TimeUnit?>,
    callOnFinish: Boolean,
    onFinish: () -> Unit
) {
    delay(1000)
    while (true) {
        // Requires scope.value to be set before the first tick.
        if (scope.value!!.value > 1) {
            scope.value = scope.value!!.decreaseSecond()
        } else {
            if (callOnFinish) {
                onFinish()
                break
            }
        }
        delay(1000)
    }
}
