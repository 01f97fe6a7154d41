package com.meizu.smarthome.compose.biz.feature

/**
 * Example: 1500 minutes is 25 hours, shown as 1.
 */
fun getShowHour(minutes: Int) = (minutes / 60) % 24  // 处理超过24小时的情况

fun getShowMinute(minutes: Int) = minutes % 60
