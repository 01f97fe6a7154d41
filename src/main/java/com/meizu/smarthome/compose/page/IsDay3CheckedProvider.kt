/*
 * Predicate reporting whether day number 3 is present in the shared checked-days list.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class IsDay3CheckedProvider(
    private val checkedDays: SnapshotStateList<Int>
) : () -> Boolean {
    override fun invoke(): Boolean = checkedDays.contains(3)
}
