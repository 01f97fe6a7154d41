/*
 * Two run phases, PREPARE and RUNNING, with no behavior attached.
 */
package com.meizu.smarthome.compose.page

internal enum class RunPhase {
    PREPARE,
    RUNNING,
}
