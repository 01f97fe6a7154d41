package com.meizu.smarthome.compose.page

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps so they do not reach the content behind the dialog
private suspend fun PointerInputScope.TapDetector() {
    // Suspends while listening; the empty handler still takes each completed tap.
    detectTapGestures(onTap = NoOpOffsetHandler)
}
