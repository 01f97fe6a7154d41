/*
 * Draws a pill-shaped toggle on a Canvas, with an animated background color and a white circle
 * whose center slides to the right end when checked and to the left end otherwise. Taps go through
 * a gesture detector that reads the latest flags from remembered state. The drawing follows only
 * the `checked` parameter, so the switch moves only after the caller passes the new value back.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AppSwitchButton(
    modifier: Modifier = Modifier,
    checked: Boolean,
    enabled: Boolean = true,
    controlled: Boolean = false,
    interactive: Boolean = true,
    width: Dp = 45.dp,
    height: Dp = 25.dp,
    checkedColor: Color = Color(0xFF1BD4A8),
    uncheckedColor: Color = Color(0x44BDBDBD),
    padding: Dp = 5.dp,
    onCheckedChange: (Boolean) -> Unit,
) {
    // pointerInput(Unit) starts its tap handler once, so the handler would keep the first
    // parameter values; these state holders are reset on every recomposition so that taps see
    // current values.
    val checkedState = remember { mutableStateOf(checked) }
    checkedState.value = checked
    val interactiveState = remember { mutableStateOf(interactive) }
    interactiveState.value = interactive
    val enabledState = remember { mutableStateOf(enabled) }
    enabledState.value = enabled

    // 按钮内部圆形色块的半径
    val circleSize = height / 2 - padding
    val density = LocalDensity.current
    // This is the x of the circle center. With the defaults it is 45 - 7.5 - 5 = 32.5dp when
    // checked and 7.5 + 5 = 12.5dp when unchecked.
    val circleOffsetTarget = if (checked) {
        with(density) { (width - circleSize - padding).toPx() } // 打开右对齐
    } else {
        with(density) { (circleSize + padding).toPx() } // 关闭左对齐
    }

    // 圆形色块偏移
    val circleOffset by animateFloatAsState(circleOffsetTarget)
    // 按钮背景色
    val backgroundColor by animateColorAsState(if (checked) checkedColor else uncheckedColor)

    val haptic = LocalHapticFeedback.current
    Canvas(modifier = modifier
        .size(width, height)
        .alpha(if (enabled) 1.0f else 0.5f)
        .pointerInput(Unit) {
            detectTapGestures(onTap = {
                if (enabledState.value && interactiveState.value) {
                    // Uncontrolled mode flips the local value, gives haptic feedback and reports
                    // the new value. Controlled mode reports the current value unchanged and
                    // leaves the decision to the caller.
                    if (!controlled) {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        checkedState.value = !checkedState.value
                        onCheckedChange(checkedState.value)
                    } else {
                        onCheckedChange(checkedState.value)
                    }
                }
            })
        }) {
        // 按钮背景色彩
        drawRoundRect(
            color = backgroundColor, cornerRadius = CornerRadius(height.toPx(), height.toPx())
        )
        // 按钮内部圆形色块
        drawCircle(
            color = Color.White,
            radius = circleSize.toPx(),
            center = Offset(circleOffset, size.height / 2)
        )
    }
}
