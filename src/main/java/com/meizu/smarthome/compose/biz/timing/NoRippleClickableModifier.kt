/*
 * Adds a close-button click handler to a modifier that calls the dismiss callback and shows no
 * click indication.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 无涟漪点击修饰符（关闭按钮）
 */
internal class NoRippleClickableModifier(
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps a single interaction source for this composition rather than creating one
        // on every recomposition.
        val interactionSource = remember { MutableInteractionSource() }
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = NoRippleClickAction(onDismissRequest),
        )
    }
}
