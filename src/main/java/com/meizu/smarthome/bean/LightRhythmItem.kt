/*
 * One parcelable rhythm entry pairing a time string with an integer temp, defaulting to empty and
 * zero.
 */
package com.meizu.smarthome.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LightRhythmItem(
    val time: String = "",
    val temp: Int = 0
) : Parcelable
