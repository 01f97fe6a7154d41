/*
 * Predicate reporting whether day number 1 is present in the shared checked-days list.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class IsDay1CheckedProvider(
    private val checkedDays: SnapshotStateList<Int>
) : () -> Boolean {
    override fun invoke(): Boolean = checkedDays.contains(1)
}
