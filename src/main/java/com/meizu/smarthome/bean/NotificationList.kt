/*
 * Wraps a nullable notification list, so an absent list stays null rather than empty.
 */
package com.meizu.smarthome.bean

data class NotificationList(
    val notificationList: List<AppNotification>?
)
