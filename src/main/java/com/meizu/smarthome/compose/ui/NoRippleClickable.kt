/*
 * Wraps clickable so that taps show no visual indication, and forwards a tap to onClickReSend only
 * when readOnly is false.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * 沒有水波纹的可点击控件
 * @param readOnly 是否只读
 * @param onClickReSend 点击后执行的事件
 */

@Composable
fun Modifier.noRippleClickable(
    readOnly: Boolean,
    onClickReSend: () -> Unit
): Modifier = composed {
    // Remembered so the same interaction source is kept across recompositions of this composed
    // modifier.
    val interactionSource = remember { MutableInteractionSource() }
    this.clickable(
        indication = null,
        interactionSource = interactionSource,
        onClick = {
            if (!readOnly) {
                onClickReSend()
            }
        })
}
