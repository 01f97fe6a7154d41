/*
 * Turns one day's checkbox change into an add or remove of that day's 1-based number in the shared
 * checked-days list.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class DayToggleCallback(
    private val dayIndex: Int,
    private val checkedDays: SnapshotStateList<Int>
) : (Boolean) -> Unit {
    fun updateDayChecked(checked: Boolean) {
        // Checked days are stored 1-based
        val dayNumber = dayIndex + 1
        if (checked) {
            // A day already present is added again, and remove drops only one occurrence, so
            // repeated true calls can leave duplicates.
            checkedDays.add(dayNumber)
        } else {
            checkedDays.remove(dayNumber)
        }
    }

    override fun invoke(checked: Boolean) {
        updateDayChecked(checked)
    }
}
