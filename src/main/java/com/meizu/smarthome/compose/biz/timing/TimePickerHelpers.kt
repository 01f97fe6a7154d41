/*
 * Gets or sets the values of the time picker's Compose state holders, one state per call, with no
 * checks and nothing beyond the read or write. A write updates the state, so composables that read
 * that state recompose. The extension readTimingOf returns the same value as
 * TimePickerHelpers.readTimingOf, and the top-level read helpers follow the same pattern as the
 * object's members.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Reads and writes of the time picker's Compose states, shared by its listeners and clickables.
 */
internal object TimePickerHelpers {
    fun readTimingOf(timing: MutableState<Timing>): Timing = timing.value

    fun readWeekdayFlag(weekdayFlag: MutableIntState): Int = weekdayFlag.intValue

    /**
     * Any Int is stored as given, with no range or bit check on the flag.
     */
    fun writeWeekdayFlag(weekdayFlag: MutableIntState, flag: Int) {
        weekdayFlag.intValue = flag
    }

    fun writeEnabled(enabled: MutableState<Boolean>, value: Boolean) {
        enabled.value = value
    }

    fun writeDeleteFlag(deleteFlag: MutableState<Boolean>, value: Boolean) {
        deleteFlag.value = value
    }

    fun writeText(text: MutableState<String>, value: String) {
        text.value = value
    }
}

internal fun MutableState<Timing>.readTimingOf(): Timing = value

internal fun MutableState<TimingFunctionType>.writeFuncType(type: TimingFunctionType) {
    value = type
}

internal fun readLabel(label: MutableState<String>): String = label.value

internal fun readName(name: MutableState<String>): String = name.value

internal fun readEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value
