package com.meizu.smarthome.compose.biz.timing

import androidx.compose.ui.geometry.Offset

/**
 * 无操作 Offset 处理器
 */
internal object NoOpOffsetHandler : (Offset) -> Unit {
    /**
     * Does nothing, so a tap passed here has no effect.
     */
    override fun invoke(offset: Offset) {
        // No operation
    }
}
