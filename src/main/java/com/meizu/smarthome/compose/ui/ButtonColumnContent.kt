/*
 * Draws two buttons stacked in a full-width column. Each button has its own click callback,
 * container color, label text and label color, and both share one height and one corner shape. The
 * column puts the given gap between the buttons and centers them horizontally.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Parameters for the two buttons are mixed together, so pass arguments by name to keep each
 * callback, color and text tied to the intended button.
 */
@Composable
internal fun ButtonColumnContent(
    spacing: Dp,
    onFirstClick: () -> Unit,
    buttonHeight: Dp,
    shape: RoundedCornerShape,
    firstContainerColor: Color,
    onSecondClick: () -> Unit,
    secondContainerColor: Color,
    firstText: String,
    firstTextColor: Color,
    secondText: String,
    secondTextColor: Color
) {
    // The column fills the parent's width, so each button's fillMaxWidth spans that full width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Only the container color is changed from the Material 3 defaults. Content and disabled
        // colors keep their default values.
        Button(
            onClick = onFirstClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(buttonHeight),
            shape = shape,
            colors = androidx.compose.material3.ButtonDefaults
                .buttonColors()
                .copy(
                    containerColor = firstContainerColor
                )
        ) {
            ButtonLabel(firstText, firstTextColor)
        }

        // Same setup as the first button, with the second button's callback and color.
        Button(
            onClick = onSecondClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(buttonHeight),
            shape = shape,
            colors = androidx.compose.material3.ButtonDefaults
                .buttonColors()
                .copy(
                    containerColor = secondContainerColor
                )
        ) {
            ButtonLabel(secondText, secondTextColor)
        }
    }
}
