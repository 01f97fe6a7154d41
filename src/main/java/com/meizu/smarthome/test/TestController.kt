package com.meizu.smarthome.test

/** 用于测试功能的控制设备定义 */
data class TestController(
    val version: String,
    val iotName: String,
)
