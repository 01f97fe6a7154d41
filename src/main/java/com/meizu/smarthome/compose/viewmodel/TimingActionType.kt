/*
 * Enumerates three timing action kinds; OPEN_AND_CLOSE is its own constant, not a combination of
 * the other two.
 */
package com.meizu.smarthome.compose.viewmodel

enum class TimingActionType {
    OPEN,
    CLOSE,
    OPEN_AND_CLOSE
}
