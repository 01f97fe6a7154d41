/*
 * Binding state in which eco lists the ecosystem codes a device is bound to.
 */
package com.meizu.smarthome.bean

data class FabricInfo(
    val eco: List<Int>?,
    val ecoEnable: Boolean,
    val payloadCode: String?,
    val scode: String?,
) {
    private val APPLE_HOME_FABRIC = 1
    private val MI_HOME_FABRIC = 2

    /**
     * False when eco is null or does not contain code 1.
     */
    val isBoundAppleHome: Boolean
        get() = eco?.contains(APPLE_HOME_FABRIC) == true

    val isBoundMiHome: Boolean
        get() = eco?.contains(MI_HOME_FABRIC) == true
}
