/*
 * Predicate reporting whether day number 4 is present in the shared checked-days list.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class IsDay4CheckedProvider(
    private val checkedDays: SnapshotStateList<Int>
) : () -> Boolean {
    override fun invoke(): Boolean = checkedDays.contains(4)
}
