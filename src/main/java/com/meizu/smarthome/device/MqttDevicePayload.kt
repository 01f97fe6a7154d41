/*
 * Holds device state received over MQTT as string key-value maps grouped by device category, each
 * defaulting to an empty map.
 */
package com.meizu.smarthome.device

data class MqttDevicePayload(
    val common: Map<String, String> = mutableMapOf(),
    val light: Map<String, String> = mutableMapOf(),
    val fanLight: Map<String, String> = mutableMapOf(),
    val switchs: Map<String, String> = mutableMapOf(),
    val outlet: Map<String, String> = mutableMapOf(),
    val gateway: Map<String, String> = mutableMapOf(),
    val curtain: Map<String, String> = mutableMapOf(),
)
