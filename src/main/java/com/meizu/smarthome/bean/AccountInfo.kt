/*
 * Immutable account record whose fields all default to an empty string or zero.
 */
package com.meizu.smarthome.bean

data class AccountInfo(
    val bizId: String = "",
    val flymeUserName: String = "",
    val phone: String = "",
    val useWelnonexDays:Int = 0
)
