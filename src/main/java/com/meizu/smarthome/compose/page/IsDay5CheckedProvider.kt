/*
 * Predicate reporting whether day number 5 is present in the shared checked-days list.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class IsDay5CheckedProvider(
    private val checkedDays: SnapshotStateList<Int>
) : () -> Boolean {
    override fun invoke(): Boolean = checkedDays.contains(5)
}
