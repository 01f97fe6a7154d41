/*
 * Parcelable light rhythm: time zone and time strings plus an optional list of timed entries.
 */
package com.meizu.smarthome.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class LightRhythmInfo(
    val timeZone: String = "",
    val time: String = "",
    val lightRhythm: List<LightRhythmItem>? = null
) : Parcelable
