/*
 * Serializable schedule of three integer lists; defaults let absent fields decode as empty.
 */
package com.meizu.smarthome.compose.biz.timing

import kotlinx.serialization.Serializable

@Serializable
data class Schedule(
    val time: List<Int> = listOf(),
    val evt: List<Int> = listOf(),
    val days: List<Int> = listOf()
)
