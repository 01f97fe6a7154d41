/*
 * Draws a vertical fill slider on a Canvas and turns touches on it into a progress value held by a
 * ComposeVerticalSliderState. Touch events go through pointerInteropFilter to state.updateOnTouch
 * along with the measured canvas height, and the result is copied into local saveable variables
 * and reported through the callbacks. Each draw works out the fill top from the progress again,
 * clips a light track to a rounded rectangle, and paints a gradient from that top down to the
 * bottom. An icon is then drawn near the bottom, outside the clip.
 */
package com.meizu.smarthome.ui.slider

import android.util.Log
import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meizu.smarthome.R
import kotlin.math.roundToInt

private const val MAX_VALUE = 100

private const val MIN_VALUE = 1

/**
 * 垂直滑块
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ComposeVerticalSlider(

    state: ComposeVerticalSliderState,

    progress: Int? = null,

    enabled: Boolean = true,

    width: Dp = 94.dp,

    height: Dp = 244.dp,

    trackWidth: Dp = 24.dp,

    trackColor: Color = Color.LightGray,

    thumbColor: Color = Color.Blue,

    onProgressChanged: (value: Int) -> Unit,

    onStopTrackingTouch: (value: Int) -> Unit
) {
    // Written only in the draw phase, so the first composition sees 0 and Rect r stays 0x0 until
    // that write causes a recomposition.
    var canvasWidth by remember { mutableStateOf(0f) }

    var canvasHeight by remember { mutableStateOf(0f) }

    // Canvas height in whole pixels, passed to the state so it can map a touch y position to a
    // value.
    var touchHeight by remember {
        mutableStateOf(0)
    }

    var isEnabled: Boolean by rememberSaveable {
        state.isEnabled
    }

    var adjustTop: Float by rememberSaveable { state.adjustTop }

    // Runs only when no remembered value exists yet. A non-null progress is then written into the
    // state and sent once to both callbacks before any touch happens.
    var progressValue by rememberSaveable {
        state.apply {
            progress?.let {
                progressValue.value = it
                onProgressChanged(progressValue.value)
                onStopTrackingTouch(progressValue.value)
            }
        }.progressValue
    }

    val r = Rect(0f, 0f, canvasWidth, canvasHeight)

    val path = Path()

    val image = ImageBitmap.imageResource(id = R.drawable.main_light_on)

    // Restarts when the enabled argument changes and copies it into state.
    LaunchedEffect(key1 = enabled) {
        state.isEnabled.value = enabled
    }

    var childConsuming by remember {
        mutableStateOf(false)
    }
    Canvas(modifier = Modifier
        .pointerInteropFilter {
            // The return value tells the system whether this event is consumed. ACTION_DOWN is
            // claimed only while enabled, so MOVE and UP arrive only after an enabled press.
            // CANCEL and other actions are not consumed.
            childConsuming = when (it.action) {
                MotionEvent.ACTION_DOWN -> {
                    isEnabled
                }

                // Every move updates the state and reports the value through onProgressChanged.
                // Only the release calls onStopTrackingTouch.
                MotionEvent.ACTION_MOVE -> {
                    if (isEnabled) {
                        state.updateOnTouch(it, touchHeight)
                        adjustTop = state.adjustTop.value
                        progressValue = state.progressValue.value
                        onProgressChanged(progressValue)
                    }
                    isEnabled
                }

                MotionEvent.ACTION_UP -> {
                    if (isEnabled) {
                        state.updateOnTouch(it, touchHeight)
                        adjustTop = state.adjustTop.value
                        progressValue = state.progressValue.value
                        onStopTrackingTouch(progressValue)
                    }
                    isEnabled
                }

                else -> false
            }
            Log.d("czct", "childConsuming is $childConsuming, event: ${it.action}")
            childConsuming
        }
        .width(width)
        .height(height)) {

        touchHeight = size.height.roundToInt()

        canvasWidth = size.width

        canvasHeight = size.height

        // The rounded track path uses trackWidth as its corner radius, and everything drawn inside
        // the clip is cut to that shape.
        r.let {
            path.addRoundRect(
                RoundRect(
                    0f,
                    0f,
                    canvasWidth,
                    canvasHeight,
                    CornerRadius(trackWidth.toPx())
                )
            )
            clipPath(path, ClipOp.Intersect) {
                drawRect(
                    color = if (enabled) {
                        Color(0xFFEAEDF3)
                    } else {
                        Color(0xFFD0D0D0)
                    },
                    topLeft = Offset(0f, 0f),
                    size = Size(
                        width = width.toPx(),
                        height = height.toPx()
                    )
                )
                // The fill top comes from progressValue on every draw, so the drawn height follows
                // the progress and not the touch-derived adjustTop.
                adjustTop = state.calculateAdjustTopFromProgressValue(progressValue, touchHeight)
                // Skips the fill while r still has the 0x0 size from before the first measurement.
                if (r.width > 1f && r.height > 1f) {
                    val path = Path()

                    path.addRect(
                        Rect(
                            left = 0f,
                            top = adjustTop,
                            right = width.toPx(),
                            bottom = height.toPx()
                        )
                    )

                    ///涂上渐变色
                    drawPath(
                        path, brush = Brush.verticalGradient(
                            listOf(
                                Color(0xFFFFD28F),
                                Color(0xFFFFB442)
                            )
                        )
                    )
                }
            }
        }

        // Centres the icon horizontally and places its bottom edge 40dp above the canvas bottom.
        // It is drawn after the clip block, so the rounded track does not cut it.
        drawImage(
            image,
            topLeft = Offset(
                (width.toPx() - image.width) / 2,
                height.toPx() - image.height - 40.dp.toPx(),
            )
        )
    }
}

/**
 * One state object per call site, kept across recompositions by remember.
 */
@Composable
fun rememberComposeVerticalSliderState() = remember {
    ComposeVerticalSliderState()
}
