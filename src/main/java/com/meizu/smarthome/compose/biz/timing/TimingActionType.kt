/*
 * Serializable timing action kinds; constant names are the encoded values, so renaming breaks
 * data.
 */
package com.meizu.smarthome.compose.biz.timing

import kotlinx.serialization.Serializable

@Serializable
enum class TimingActionType {
    OPEN, CLOSE, OPEN_AND_CLOSE
}
