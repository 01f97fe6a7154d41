/*
 * Shows a modal wheel picker for a duration in minutes and reports the outcome through a callback.
 * Both variants follow the same path: the incoming minute count is mapped to a 1-based picker
 * index, the picker and a description line stay in sync as the wheel turns, and OK maps the picked
 * index back to minutes. A per-dialog AtomicBoolean lets only the first of OK, Cancel or dismiss
 * reach the listener. The first variant offers seven steps from 5 to 60 minutes, the second ten
 * steps from 1 to 120.
 */
package com.meizu.smarthome.compose.biz.feature

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import com.meizu.smarthome.R
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.view.NumberPickerView
import flyme.support.v7.app.AlertDialog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The layout is inflated with no parent because the AlertDialog hosts it through setView.
 */
@SuppressLint("InflateParams")
fun showDurationAlertDialog(
    context: Context,
    title: String,
    minutes: Int,
    listener: (positive: Boolean, value: Int?) -> Unit
): Dialog {
    val layoutInflater = LayoutInflater.from(context)
    val view = layoutInflater.inflate(R.layout.dialog_number_picker, null)
    val resultSent = AtomicBoolean(false)
    // Holds a picker index, not minutes; a value not in the list, such as 25, maps to index 5, so
    // the wheel opens on 30.
    var minutesNow = getMinutesIndex(minutes)
    val numberPickerView = view.findViewById<NumberPickerView>(R.id.picker)
    val tvDesc = view.findViewById<TextView>(R.id.tv_content)
    tvDesc.text = getMinutesDescByIndex(minutesNow)
    // 单位分钟
    numberPickerView.displayedValues = arrayOf("5", "10", "15", "20", "30", "45", "60")
    // 分钟
    numberPickerView.setHintText(StringUtil.getString(R.string.txt_minutes))
    // 5分钟开始, 60分钟结束
    numberPickerView.minValue = 1
    // The range 1..7 matches the seven displayed labels, so index 3 shows "15" and the index
    // tables below line up with the labels.
    numberPickerView.maxValue = 7
    // 初始化选中位置
    numberPickerView.value = minutesNow
    // Keeps the description under the wheel in step with the selection, for example turning to
    // index 6 shows 45 followed by the minutes word.
    numberPickerView.setOnValueChangedListener { _, _, value ->
        minutesNow = value
        tvDesc.text = getMinutesDescByIndex(value)
    }

    return AlertDialog.Builder(context, R.style.AppAlertDialog)
        .setTitle(title)
        .setView(view)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            if (!resultSent.getAndSet(true)) {
                // Reads the picker's current value when OK is pressed and converts that index back
                // to minutes.
                listener(true, getMinutesByIndex(numberPickerView.value))
            }
        }.setNegativeButton(android.R.string.cancel) { _, _ ->
            if (!resultSent.getAndSet(true)) {
                listener(false, null)
            }
        }.setOnDismissListener {
            // A button click also dismisses the dialog; the flag is already set by then, so only a
            // back press or outside tap reaches this branch and reports a cancel.
            if (!resultSent.getAndSet(true)) {
                listener(false, null)
            }
        }.show()
}

@SuppressLint("InflateParams")
fun showDurationAlertDialog2(
    context: Context,
    title: String,
    minutes: Int,
    listener: (positive: Boolean, value: Int?) -> Unit
): Dialog {
    val layoutInflater = LayoutInflater.from(context)
    val view = layoutInflater.inflate(R.layout.dialog_number_picker, null)
    val resultSent = AtomicBoolean(false)
    // Unknown minute values fall back to index 3, which is 10 minutes in this list.
    var minutesNow = getMinutesIndex2(minutes)
    val numberPickerView = view.findViewById<NumberPickerView>(R.id.picker)
    val tvDesc = view.findViewById<TextView>(R.id.tv_content)
    tvDesc.text = getMinutesDescByIndex2(minutesNow)
    // 单位分钟
    numberPickerView.displayedValues = arrayOf("1", "5", "10", "15", "20", "30", "45", "60", "90", "120")
    // 分钟
    numberPickerView.setHintText(StringUtil.getString(R.string.txt_minutes))
    // 1分钟开始, 120分钟结束
    numberPickerView.minValue = 1
    // Ten labels, so the valid indices are 1..10.
    numberPickerView.maxValue = 10
    // 初始化选中位置
    numberPickerView.value = minutesNow
    numberPickerView.setOnValueChangedListener { _, _, value ->
        minutesNow = value
        tvDesc.text = getMinutesDescByIndex2(value)
    }

    return AlertDialog.Builder(context, R.style.AppAlertDialog)
        .setTitle(title)
        .setView(view)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            if (!resultSent.getAndSet(true)) {
                listener(true, getMinutesByIndex2(numberPickerView.value))
            }
        }.setNegativeButton(android.R.string.cancel) { _, _ ->
            if (!resultSent.getAndSet(true)) {
                listener(false, null)
            }
        }.setOnDismissListener {
            // Same single-report guard as the first variant: after OK or Cancel this branch does
            // nothing.
            if (!resultSent.getAndSet(true)) {
                listener(false, null)
            }
        }.show()
}

/**
 * Maps minutes to the first picker's 1-based index; any value outside the seven listed falls back
 * to 5.
 */
private fun getMinutesIndex(minutes: Int): Int = when (minutes) {
    // 5分钟
    5 -> 1
    // 10分钟
    10 -> 2
    // 15分钟
    15 -> 3
    // 20分钟
    20 -> 4
    // 30分钟
    30 -> 5
    // 45分钟
    45 -> 6
    // 60分钟
    60 -> 7
    // 默认30分钟
    else -> 5
}

/**
 * Inverse of getMinutesIndex; an index outside 1..7 yields 30.
 */
private fun getMinutesByIndex(index: Int): Int {
    return when (index) {
        // 5分钟
        1 -> 5
        // 10分钟
        2 -> 10
        // 15分钟
        3 -> 15
        // 20分钟
        4 -> 20
        // 30分钟
        5 -> 30
        // 45分钟
        6 -> 45
        // 60分钟
        7 -> 60
        // 默认30分钟
        else -> 30
    }
}

/**
 * Maps minutes to the second picker's index; for example 7 is not listed and yields index 3.
 */
private fun getMinutesIndex2(minutes: Int): Int = when (minutes) {
    // 1分钟
    1 -> 1
    // 5分钟
    5 -> 2
    // 10分钟
    10 -> 3
    // 15分钟
    15 -> 4
    // 20分钟
    20 -> 5
    // 30分钟
    30 -> 6
    // 45分钟
    45 -> 7
    // 60分钟
    60 -> 8
    // 90分钟
    90 -> 9
    // 120分钟
    120 -> 10
    // 默认10分钟
    else -> 3
}

/**
 * Inverse of getMinutesIndex2; an index outside 1..10 yields 10 minutes.
 */
private fun getMinutesByIndex2(index: Int): Int = when (index) {
    // 1分钟
    1 -> 1
    // 5分钟
    2 -> 5
    // 10分钟
    3 -> 10
    // 15分钟
    4 -> 15
    // 20分钟
    5 -> 20
    // 30分钟
    6 -> 30
    // 45分钟
    7 -> 45
    // 60分钟
    8 -> 60
    // 90分钟
    9 -> 90
    // 120分钟
    10 -> 120
    // 默认10分钟
    else -> 10
}

private fun getMinutesDescByIndex(index: Int): String {
    val minutes = getMinutesByIndex(index)
    // No space between the number and the unit, giving for example "15" directly followed by the
    // minutes string.
    return "$minutes${StringUtil.getString(R.string.txt_minutes)}"
}

private fun getMinutesDescByIndex2(index: Int): String {
    val minutes = getMinutesByIndex2(index)
    // Uses the singular unit only for 1 minute, so index 1 gives "1 " plus txt_minute and index 2
    // gives "5 " plus txt_minutes.
    return if (minutes > 1) "$minutes ${StringUtil.getString(R.string.txt_minutes)}"
    else "$minutes ${StringUtil.getString(R.string.txt_minute)}"
}
