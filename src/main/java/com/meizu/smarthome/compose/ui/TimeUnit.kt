/*
 * Holds a seconds count; decreaseSecond returns a new copy one lower, with no floor at zero.
 */
package com.meizu.smarthome.compose.ui

data class TimeUnit(val sec:Int=0) {
    val value:Int
        get() =sec
    fun decreaseSecond(): TimeUnit {
        return TimeUnit(sec-1)
    }
    override fun toString(): String {
        return "$sec"
    }

}
