/*
 * Shows a dialog with a number picker for brightness and reports the chosen percentage through a
 * callback. Continuous mode offers every value from 1 to 100, while Stepped mode offers 1 and then
 * multiples of 10 as picker indices 0 to 10. The value-change listener keeps the selection and the
 * percentage label in sync, and the OK button converts the selection back to a percentage. An
 * atomic flag lets the listener run at most once across OK, Cancel and dismissal.
 */
package com.meizu.smarthome.compose.biz.feature

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.meizu.smarthome.R
import com.meizu.smarthome.view.NumberPickerView
import flyme.support.v7.app.AlertDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 亮度调节对话框
 */
@SuppressLint("SetTextI18n")
fun showBrightnessAlertDialog(
    context: Context,
    title: String,
    brightness: Int,
    mode: BrightnessMode = BrightnessMode.Stepped,
    listener: (sure: Boolean, pickBrightness: Int?) -> Unit,
): Dialog {
    val dialogView =
        LayoutInflater.from(context).inflate(R.layout.dialog_number_picker, null)
    // Shared by both buttons and the dismiss callback, so whichever of them fires first wins and
    // later calls do nothing.
    val calledState = AtomicBoolean(false)
    // Holds the raw picker value, which is a percentage in Continuous mode but an index in Stepped
    // mode.
    var pickBack = 0
    val picker = dialogView.findViewById<NumberPickerView>(R.id.picker)
    val content = dialogView.findViewById<TextView>(R.id.tv_content)
    when (mode) {
        is BrightnessMode.Continuous -> {
            // Since minValue is 1, the picker value equals the displayed number, e.g. value 37
            // shows "37".
            val values = Array(100) { (it + 1).toString() }
            picker.displayedValues = values
            picker.minValue = 1
            picker.maxValue = 100
            picker.setHintText("%")
            // Out-of-range input is clamped, e.g. 0 becomes 1 and 150 becomes 100.
            val clampedBrightness = brightness.coerceIn(1, 100)
            pickBack = clampedBrightness
            picker.value = clampedBrightness
            content.text = "${clampedBrightness}%"
        }

        is BrightnessMode.Stepped -> {
            val values = arrayOf("1", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100")
            picker.displayedValues = values
            picker.minValue = 0
            picker.maxValue = 10
            picker.setHintText("%")
            // Rounds to the nearest step: 55 gives (55+5)/10 = 6, shown as 60%, and 14 gives 1,
            // shown as 10%; anything below 10 maps to index 0, shown as 1%.
            val initialValue = when {
                brightness == 1 -> 0
                brightness < 10 -> 0
                brightness >= 100 -> 10
                else -> (brightness + 5) / 10
            }
            pickBack = initialValue
            picker.value = initialValue
            content.text =
                if (initialValue == 0) "1%" else "${initialValue * 10}%"
        }
    }
    // Only the label and pickBack change here; the listener is not called until a button is
    // pressed.
    picker.setOnValueChangedListener { _, _, newValue ->
        pickBack = newValue
        content.text = when (mode) {
            is BrightnessMode.Continuous -> {
                "${newValue}%"
            }

            is BrightnessMode.Stepped -> {
                val brightnessValue = when (newValue) {
                    0 -> 1
                    else -> newValue * 10
                }
                "${brightnessValue}%"
            }
        }
    }
    val dialog = AlertDialog.Builder(context, R.style.AppAlertDialog)
        .setTitle(title)
        .setView(dialogView)
        .setPositiveButton(R.string.btn_ok) { _, _ ->
            if (!calledState.getAndSet(true)) {
                // 转换为实际亮度百分比
                val actualBrightness = when (mode) {
                    is BrightnessMode.Continuous -> {
                        pickBack
                    }

                    is BrightnessMode.Stepped -> {
                        val selectedValue = pickBack
                        // Index 0 stands for 1% and never 0%, the same rule used for the label.
                        if (selectedValue != 0) {
                            selectedValue * 10
                        } else {
                            1
                        }
                    }
                }
                // The callback receives a percentage in both modes, never a raw Stepped index.
                listener(true, actualBrightness)
            }
        }
        .setNegativeButton(R.string.txt_cancel) { _, _ ->
            if (!calledState.getAndSet(true)) {
                listener(false, null)
            }
        }
        .setOnDismissListener {
            // Covers closing without a button, reporting it as a cancel unless a button already
            // reported.
            if (!calledState.getAndSet(true)) {
                listener(false, null)
            }
        }
        .show()

    // The dialog is already showing; returning it lets the caller dismiss it.
    return dialog
}
