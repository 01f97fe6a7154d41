/*
 * Callback receiving each MQTT message's topic and decoded payload text.
 */
package com.welnonex.smarthome.mqtt

interface MqttMessageListener {
    fun onReceive(topic: String, payload: String)
}
