/*
 * Province and city pair, both defaulting to empty strings.
 */
package com.meizu.smarthome.bean

data class CityInfo(
    val province: String = "",
    val city: String = ""
)
