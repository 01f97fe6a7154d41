/*
 * Sends single property changes to a floor task lamp and turns its numeric sensing settings into
 * display text. Each suspend setter logs the request, then passes DeviceManager.setDeviceRawState
 * three lambdas. The first builds the payload with NetRequest.buildIotProperty, the second writes
 * the new value onto a FloorTaskLampDeviceStatus, and the third receives an Int code and resumes
 * the waiting coroutine with it. The caller therefore stays suspended until that code arrives and
 * gets it back as the setter's result. The two label functions map stored distance and timeout
 * values to string resources, falling back to an empty string.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.R
import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.status.FloorTaskLampDeviceStatus
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.net.NetRequest
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.StringUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object FloorTaskLampDeviceManager {
    private const val TAG = "SM_FloorTaskLampDeviceMana"

    /**
     * These property keys are public and are used by the distance and timeout setters below, while
     * every other setter writes its key as a literal.
     */
    const val KEY_BODY_REACTIVE_DISTANCE = "body_reactive_distance"
    const val KEY_NO_BODY_TIME = "no_body_time"

    /**
     * Boolean properties are sent as the strings "1" and "0", so on = true sends auto_led with
     * value "1". The let block only gives the function an expression body, whose value is the Int
     * returned by suspendCoroutine.
     */
    suspend fun setAutoLed(deviceId: String, on: Boolean) = let {
        LogUtil.i(TAG, "setAutoLed $on")
        // Inside this block, it is the Continuation. suspendCoroutine allows it to be resumed
        // once, which happens in the last callback with the code DeviceManager reports.
        suspendCoroutine<Int> {
            DeviceManager.setDeviceRawState("",
                "setAutoLed",
                deviceId,
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty("auto_led", (if (on) 1 else 0).toString())
                },
                { status ->
                    status.autoLed = on
                }, { code ->
                    it.resume(code)
                })
        }
    }

    /**
     * The mode is forwarded as its decimal string with no range check here, and the same Int is
     * stored as autoLedMode.
     */
    suspend fun setAutoLedMode(deviceId: String, mode: Int) = let {
        LogUtil.i(TAG, "setAutoLedMode $mode")
        suspendCoroutine<Int> {
            DeviceManager.setDeviceRawState("",
                "setAutoLedMode",
                deviceId,
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty("auto_led_mode", mode.toString())
                },
                { status ->
                    status.autoLedMode = mode
                }, { code ->
                    it.resume(code)
                })
        }
    }

    /**
     * Turning focus off writes led_mode 0 rather than any earlier led_mode value, while the status
     * only records the focusMode flag.
     */
    suspend fun setFocusMode(deviceId: String, on: Boolean) = let {
        LogUtil.i(TAG, "setFocusMode $on")
        suspendCoroutine<Int> {
            DeviceManager.setDeviceRawState("",
                "setFocusMode",
                deviceId,
                // focus mode is sent as led_mode 4, off as led_mode 0
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty("led_mode", (if (on) 4 else 0).toString())
                },
                {
                    // Here it is this lambda's own parameter, the status, which shadows the
                    // continuation. In the next lambda the parameter is named code, so it refers
                    // to the continuation again.
                    it.focusMode = on
                }, { code ->
                    it.resume(code)
                })
        }
    }

    suspend fun setScreenClose(deviceId: String, on: Boolean) = let {
        LogUtil.i(TAG, "setScreenClose $on")
        suspendCoroutine<Int> {
            DeviceManager.setDeviceRawState("",
                "setScreenClose",
                deviceId,
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty("screen_close", (if (on) 1 else 0).toString())
                },
                { status ->
                    status.screenClose = on
                }, { code ->
                    it.resume(code)
                })
        }
    }

    /**
     * The time string goes unchanged into both the payload and screenOffTime, so its format is
     * whatever the caller supplies.
     */
    suspend fun setScreenOffTime(deviceId: String, time: String) = let {
        LogUtil.i(TAG, "setTimerScreenOff $time")
        suspendCoroutine<Int> {
            DeviceManager.setDeviceRawState("",
                "setTimerScreenOff",
                deviceId,
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty("screen_off_time", time)
                },
                { status ->
                    status.screenOffTime = time
                }, { code ->
                    it.resume(code)
                })
        }
    }

    suspend fun setTimerScreenOff(deviceId: String, on: Boolean) = let {
        LogUtil.i(TAG, "setTimerScreenOff $on")
        suspendCoroutine<Int> {
            DeviceManager.setDeviceRawState("",
                "setTimerScreenOff",
                deviceId,
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty("timer_screen_off", (if (on) 1 else 0).toString())
                },
                { status ->
                    status.timerScreenOff = on
                }, { code ->
                    it.resume(code)
                })
        }
    }

    /**
     * The type argument of suspendCoroutine is left to inference here and in the three setters
     * below. It resolves from the code passed to resume.
     */
    suspend fun setBodyReactive(deviceId: String, on: Boolean) = let {
        LogUtil.i(TAG, "setBodyReactive $on")
        suspendCoroutine {
            DeviceManager.setDeviceRawState("",
                "setBodyReactive",
                deviceId,
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty("body_reactive", (if (on) 1 else 0).toString())
                },
                { status ->
                    status.bodyReactive = on
                }, { code ->
                    it.resume(code)
                })
        }
    }

    suspend fun setBodyReactiveLed(deviceId: String, on: Boolean) = let {
        LogUtil.i(TAG, "setBodyReactiveLed $on")
        suspendCoroutine {
            DeviceManager.setDeviceRawState("",
                "setBodyReactiveLed",
                deviceId,
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty("body_reactive_led", (if (on) 1 else 0).toString())
                },
                { status ->
                    status.bodyReactiveLed = on
                }, { code ->
                    it.resume(code)
                })
        }
    }

    /**
     * The distance is sent under KEY_BODY_REACTIVE_DISTANCE. Only the values 2 to 5 get a label
     * from getBodyReactiveDistance.
     */
    suspend fun setBodyReactiveLedDistance(deviceId: String, distance: Int) = let {
        LogUtil.i(TAG, "setBodyReactiveLedDistance $distance")
        suspendCoroutine {
            DeviceManager.setDeviceRawState("",
                "setBodyReactiveLedDistance",
                deviceId,
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty(KEY_BODY_REACTIVE_DISTANCE, distance.toString())
                },
                { status ->
                    status.bodyReactiveDistance = distance
                }, { code ->
                    it.resume(code)
                })
        }
    }

    /**
     * The timeout is sent under KEY_NO_BODY_TIME. Only the values 1 to 4 get a label from
     * getNoBodyTime.
     */
    suspend fun setNoBodyTime(deviceId: String, time: Int) = let {
        LogUtil.i(TAG, "setNoBodyTime $time")
        suspendCoroutine {
            DeviceManager.setDeviceRawState("",
                "setNoBodyTime",
                deviceId,
                { _: DeviceInfo, _: FloorTaskLampDeviceStatus ->
                    NetRequest.buildIotProperty(KEY_NO_BODY_TIME, time.toString())
                },
                { status ->
                    status.noBodyTime = time
                }, { code ->
                    it.resume(code)
                })
        }
    }

    /**
     * Maps a stored distance to one of four labels, starting from 2, so 3 gives
     * txt_seat_distance2. Any other value, including 0 or 1, yields an empty string, so callers
     * get blank text rather than an error.
     */
    fun getBodyReactiveDistance(distance: Int): String {
        return when (distance) {
            2 -> StringUtil.getString(R.string.txt_seat_distance1)
            3 -> StringUtil.getString(R.string.txt_seat_distance2)
            4 -> StringUtil.getString(R.string.txt_seat_distance3)
            5 -> StringUtil.getString(R.string.txt_seat_distance4)
            else -> ""
        }
    }
    /**
     * Uses the same pattern for the no-body timeout but starts at 1, so 1 gives txt_seat_duration1
     * and 4 gives txt_seat_duration4. Anything else returns an empty string.
     */
    fun getNoBodyTime(time: Int): String {
        return when (time) {
            1 -> StringUtil.getString(R.string.txt_seat_duration1)
            2 -> StringUtil.getString(R.string.txt_seat_duration2)
            3 -> StringUtil.getString(R.string.txt_seat_duration3)
            4 -> StringUtil.getString(R.string.txt_seat_duration4)
            else -> ""
        }

    }
}
