/*
 * Draws the page's wide primary button: a full-width Material button in the theme colour with
 * white text at 16 sp. When disabled it keeps white text on the theme colour at 30% alpha.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.compose.ui.theme.AppTheme

/**
 * The wide main button at the bottom of a page, in the app's theme colour; greyed out while
 * [enabled] is false.
 */
@Composable
fun LargeButton(
    modifier: Modifier = Modifier,
    text: String,
    enabled: Boolean = true,
    topMargin: Dp = 0.dp,
    radius: Dp = 25.dp,
    onClick: () -> Unit
) {
    // The caller's modifier comes first. Padding comes before fillMaxWidth and height, so the 24
    // dp side insets are taken out of the full width and the 50 dp height excludes topMargin.
    Button(
        onClick = onClick,
        modifier = modifier
            .padding(start = 24.dp, top = topMargin, end = 24.dp)
            .fillMaxWidth()
            .height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(radius),
        colors = ButtonDefaults.buttonColors(
            containerColor = AppTheme,
            contentColor = Color.White,
            disabledContainerColor = AppTheme.copy(alpha = 0.3f),
            disabledContentColor = Color.White
        )
    ) {
        // The text gets its colour from the button's content colour, which is white in both
        // states.
        Text(text = text, fontSize = 16.sp)
    }
}
