package com.meizu.smarthome.test

/** 用于测试功能的设备定义 */
data class TestDevice(
    val version: String,
    val iotName: String,
    val pid: String,
    val sku: String,
    val mac: String,
    val provisioned: String,
    val wifiEnable: String,
    val millionDimming: String,
    val rssi: Int,
)
