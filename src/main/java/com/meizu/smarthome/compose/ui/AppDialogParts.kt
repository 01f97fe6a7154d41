/*
 * Supplies the pieces of a two-button dialog: labels that size text at 16 sp, a row that splits
 * its width between two buttons, and placement and toolbar helpers for the dialog's layout and
 * text fields. Each piece holds no state, so what it shows depends only on its arguments. The row
 * passes each button's text and colour straight to the label composable.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The label of a dialog button; [TextLabel1] and [TextLabel2] measure the same text on one line.
 */
@Composable
internal fun ButtonLabel(text: String, color: Color) {
    // Up to two lines, then an ellipsis, so a long label wraps once inside its button instead of
    // growing it.
    Text(text = text, color = color, fontSize = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

@Composable
internal fun TextLabel1(text: String) {
    // One line and the default clip overflow, so longer text is cut off rather than wrapped.
    Text(text = text, fontSize = 16.sp, maxLines = 1)
}

@Composable
internal fun TextLabel2(text: String) {
    Text(text = text, fontSize = 16.sp, maxLines = 1)
}

/**
 * The two dialog buttons side by side, negative (1) on the left and positive (2) on the right,
 * sharing the width equally.
 */
@Composable
internal fun ButtonRowContent(
    onClick1: () -> Unit,
    buttonSpacing: Dp,
    shape: RoundedCornerShape?,
    color3: Color,
    horizontalSpacing: Dp,
    onClick2: () -> Unit,
    color4: Color,
    text1: String,
    color1: Color,
    text2: String,
    color2: Color
) {
    // A null shape falls back to square corners (radius 0).
    val buttonShape = shape ?: RoundedCornerShape(0.dp)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(horizontalSpacing)
    ) {
        // weight(1f) on both buttons splits the width left after horizontalSpacing equally, and
        // buttonSpacing is used as each button's height.
        Button(
            onClick = onClick1,
            modifier = Modifier.weight(1f).height(buttonSpacing),
            shape = buttonShape,
            colors = ButtonDefaults.buttonColors().copy(containerColor = color3)
        ) {
            ButtonLabel(text1, color1)
        }
        Button(
            onClick = onClick2,
            modifier = Modifier.weight(1f).height(buttonSpacing),
            shape = buttonShape,
            colors = ButtonDefaults.buttonColors().copy(containerColor = color4)
        ) {
            ButtonLabel(text2, color2)
        }
    }
}

/**
 * Puts the child at the origin of the layout, which placeRelative mirrors to the right edge in
 * right-to-left layouts.
 */
internal fun Placeable.PlacementScope.PlaceColumn(placeable: Placeable) {
    placeable.placeRelative(0, 0)
}

internal fun Placeable.PlacementScope.PlaceRow(placeable: Placeable) {
    placeable.placeRelative(0, 0)
}

/**
 * A text toolbar that never shows, so no copy / paste menu appears.
 */
internal object EmptyTextToolbar : TextToolbar {
    /**
     * status always reports Hidden and showMenu does nothing, so a caller that checks the toolbar
     * always sees it closed.
     */
    override val status: TextToolbarStatus
        get() = TextToolbarStatus.Hidden

    override fun hide() {}

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?
    ) {}
}
