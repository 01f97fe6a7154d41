package com.meizu.smarthome.ui.slider

import android.view.MotionEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.math.roundToInt

/**
 * State of [ComposeVerticalSlider]: whether it takes touches, the progress (1..100, 100 at the
 * top) and the top edge of the fill in pixels. The finger's height sets the progress directly.
 */
class ComposeVerticalSliderState {

    private companion object {
        const val MIN_PROGRESS = 1
        const val MAX_PROGRESS = 100
    }

    val isEnabled: MutableState<Boolean> = mutableStateOf(true)

    val progressValue: MutableState<Int> = mutableStateOf(MIN_PROGRESS)

    val adjustTop: MutableState<Float> = mutableStateOf(0f)

    /** Moves the progress to the finger's height in a track of touchHeight pixels. */
    fun updateOnTouch(event: MotionEvent, touchHeight: Int) {
        if (touchHeight <= 0) {
            return
        }
        val y = event.y.coerceIn(0f, touchHeight.toFloat())
        val progress = ((touchHeight - y) / touchHeight * MAX_PROGRESS).roundToInt()
            .coerceIn(MIN_PROGRESS, MAX_PROGRESS)
        progressValue.value = progress
        adjustTop.value = calculateAdjustTopFromProgressValue(progress, touchHeight)
    }

    /** The top of the fill for progress in a track of touchHeight pixels: 100 fills it all. */
    fun calculateAdjustTopFromProgressValue(progress: Int, touchHeight: Int): Float {
        val p = progress.coerceIn(MIN_PROGRESS, MAX_PROGRESS)
        return touchHeight - touchHeight * p / MAX_PROGRESS.toFloat()
    }
}
