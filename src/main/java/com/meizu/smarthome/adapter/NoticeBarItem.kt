/*
 * Subclass of DeviceInfo that adds no fields or behaviour of its own.
 */
package com.meizu.smarthome.adapter

import com.meizu.smarthome.bean.DeviceInfo

class NoticeBarItem(
) : DeviceInfo() {
}
