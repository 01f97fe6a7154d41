/*
 * Notification record that parses its updateTime string into a timestamp on first read and caches
 * the result.
 */
package com.meizu.smarthome.bean

import com.meizu.smarthome.util.DateUtils

data class AppNotification(
    val id: Int = 1,
    val message: String = "",
    val link: String? = null,
    val status: Int = 1,
    val updateTime: String? = null,
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and a copy parses again.
     */
    private var _updateTimeStamp: Long? = null

    val updateTimeStamp: Long
        get() {
            if (_updateTimeStamp == null) {
                _updateTimeStamp = DateUtils.parseDateTime(updateTime)
            }
            return _updateTimeStamp!!
        }
}
