/*
 * Pointer-input handler that runs detectTapGestures with a tap callback that does nothing, so taps
 * are detected but trigger no action.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 点击手势处理器
 */
internal object TapGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = NoOpOffsetHandler)
    }
}
