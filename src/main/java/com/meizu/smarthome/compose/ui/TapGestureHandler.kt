/*
 * Pointer-input handler that detects taps and passes each tap to TapOffsetHandler, which takes no
 * action on it.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object TapGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = TapOffsetHandler)
    }
}
