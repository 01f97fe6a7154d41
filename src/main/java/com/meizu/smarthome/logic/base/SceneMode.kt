/*
 * Lists lighting scene modes with integer codes; fromValue returns the matching mode or null.
 */
package com.meizu.smarthome.logic.base

enum class SceneMode(val value: Int) {
    EYE(1),
    BRIGHTNESS(2),
    NIGHT(3),
    BABY(4),
    RELAX(5),
    DIMING(6)
}

fun SceneMode.fromValue(value: Int): SceneMode? {
    return SceneMode.values().find { it.value == value }
}
