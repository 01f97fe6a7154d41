/*
 * Adds a click handler that shows no ripple or other indication.
 */
package com.meizu.smarthome.compose

import android.annotation.SuppressLint

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

@SuppressLint("ModifierFactoryUnreferencedReceiver")
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = composed {
    // Remembered inside composed, so each use site keeps one interaction source across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    this.clickable(interactionSource = interactionSource, indication = null) { onClick() }
}
