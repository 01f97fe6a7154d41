/*
 * Adds a click handler to a modifier that dismisses the panel and shows no ripple or other
 * indication.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 关闭面板的点击修饰符
 */
internal class DismissClickableModifier(
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    operator fun invoke(modifier: Modifier): Modifier {
        // remember keeps one interaction source across recompositions instead of creating a new
        // one each time.
        val interactionSource = remember { MutableInteractionSource() }
        return modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = DismissClickAction(onDismissRequest),
        )
    }
}
