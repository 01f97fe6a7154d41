package com.meizu.smarthome.compose.ui

import androidx.compose.ui.geometry.Offset

internal object TapOffsetHandler : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Offset is handed on as its packed Long; onTap ignores it.
        onTap(offset.packedValue)
    }
    private fun onTap(packedOffset: Long) {
        // Taps are consumed without any action.
    }
}
