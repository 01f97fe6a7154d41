/*
 * Holds the access key and secret key for MQTT; both are required.
 */
package com.meizu.smarthome.bean

data class MqttConfig(val accessKey: String, val secretKey: String)
