/*
 * Shows a small blocking progress window: a white rounded box with a theme-coloured spinner,
 * present only while the caller's flag is set.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.meizu.smarthome.compose.ui.theme.AppTheme

/**
 * A modal spinner shown while [show] is true. It cannot be dismissed by the user: it goes away
 * when the caller clears [show].
 */
@Composable
fun LoadingDialog(show: Boolean) {
    // Returning before Dialog is composed removes the window as soon as show turns false.
    if (!show) return
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // A 96 dp square, clipped to 15 dp corners before the white background, so the background
        // follows the rounded shape.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // An indeterminate spinner, since it is given no progress value.
            CircularProgressIndicator(color = AppTheme)
        }
    }
}
