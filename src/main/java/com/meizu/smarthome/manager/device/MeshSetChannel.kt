/*
 * Sends settings for light power, sleep mode, the charging light, the night light and timers to a
 * mesh device. Most setters first check MeshConnection. When it is connected, they hand a hex
 * parameter to DeviceMeshChannel or TimerMeshChannel and suspend until the matching
 * IControlCallback method fires, then return 0. Otherwise they prefix the hex with an action byte
 * and pass it with a property id to setCmd, which posts it through the cloud and resumes with the
 * converted error code or -1. setLightPowerState skips the connection check and always uses
 * setCmd.
 */
package com.meizu.smarthome.manager.device

import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.IotCommandResult
import com.meizu.smarthome.compose.biz.timing.Timing
import com.meizu.smarthome.iot.mesh.connect.MeshConnection
import com.meizu.smarthome.iot.mesh.connect.channel.DeviceMeshChannel
import com.meizu.smarthome.iot.mesh.connect.channel.TimerMeshChannel
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback
import com.meizu.smarthome.loader.DeviceConfigLoader
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.net.NetRequest
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.WorkerScheduler
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import rx.functions.Action1

object MeshSetChannel {

    private const val TAG = "SM_MeshSetChannel"

    // Sends the property command through the cloud when no direct mesh connection is available.
    private suspend fun setCmd(deviceId: String, propId: Int, cmd: String): Int = suspendCoroutine {
        // The token is read once, before the device lookup, and is then used inside the nested
        // callbacks.
        val token = AccountStore.getAccessToken()
        DeviceManager.getDeviceInfo(deviceId, object : Action1<DeviceInfo> {
            override fun call(deviceInfo: DeviceInfo?) {
                // A missing device or a null status resumes with -1 and sends no request, so the
                // continuation still resumes once on this path.
                if (deviceInfo?.status == null) {
                    LogUtil.w(TAG, "setCmd invalid status.")
                    it.resume(-1)
                    return
                }
                val deviceConfig = DeviceConfigLoader.getByDeviceInfo(deviceInfo)
                // iotType stays null when no config matches the device, and it is passed on
                // unchanged.
                val iotType = deviceConfig?.iotType
                val body = NetRequest.buildIotProperty(propId.toString(), cmd)
                // The device's iotDeviceId is passed both as the group and as the target id.
                NetRequest.sendCommandToMeshGroup(token, "PENETRATE_MESH", deviceInfo.iotDeviceId, iotType, deviceInfo.iotDeviceId, body)
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.IOSingle.GET)
                    .subscribe(object : Action1<IotCommandResult> {
                        // DeviceManager.convertIotErrorCode turns the response into the Int that
                        // the suspended caller receives.
                        override fun call(result: IotCommandResult) {
                            val errorCode = DeviceManager.convertIotErrorCode(result)
                            it.resume(errorCode)
                        }
                    }, object : Action1<Throwable> {
                        // A request error is logged and resumes with -1, so callers get a code
                        // here rather than an exception.
                        override fun call(t: Throwable) {
                            LogUtil.e(TAG, "setCmd", t)
                            it.resume(-1)
                        }
                    })
            }
        })
    }

    /**
     * Gives uppercase hex, left-padded with zeros. For example, 5 becomes "05" and 30 becomes
     * "1E". Values above 255 give more than two characters, because nothing truncates them.
     */
    private fun Int.toHexString(length: Int = 2): String {
        return toString(16).uppercase().padStart(length, '0')
    }

    suspend fun setLightPowerState(deviceId: String, on: Boolean): Int {
        // Property 24 takes "0100" for on and "0000" for off.
        val cmd = if (on) "0100" else "0000"
        val propId = 24
        return setCmd(deviceId, propId, cmd)
    }

    suspend fun setLightSleepEnable(deviceId: String, on: Boolean): Int {
        // Completion here is signalled only by onSetLightSleepStatus, which resumes with 0.
        if (MeshConnection.get().isConnected) {
            return suspendCoroutine { continuation ->
                DeviceMeshChannel.setLightSleepEnable(on, object : IControlCallback {
                    override fun onSetLightSleepStatus() {
                        continuation.resume(0)
                    }
                })
            }
        }
        // The first byte 01 selects the enable sub-command and the second byte carries the flag.
        val cmd = if (on) "0101" else "0100"
        val propId = 71
        return setCmd(deviceId, propId, cmd)
    }

    suspend fun setLightSleepDuration(deviceId: String, duration: Int): Int {
        if (MeshConnection.get().isConnected) {
            return suspendCoroutine { continuation ->
                DeviceMeshChannel.setLightSleepDuration(duration, object : IControlCallback {
                    override fun onSetLightSleepStatus() {
                        continuation.resume(0)
                    }
                })
            }
        }
        // Sub-command 02, then the duration byte, then 00. For example, a duration of 30 gives
        // "021E00".
        val cmd = "02${duration.toHexString()}00"
        val propId = 71
        return setCmd(deviceId, propId, cmd)
    }

    suspend fun setChargingEnable(deviceId: String, on: Boolean): Int {
        if (MeshConnection.get().isConnected) {
            return suspendCoroutine { continuation ->
                DeviceMeshChannel.setChargingLightEnable(on, object : IControlCallback {
                    // The charging-light call also completes through onSetLightSleepStatus, not a
                    // charging-specific callback.
                    override fun onSetLightSleepStatus() {
                        continuation.resume(0)
                    }
                })
            }
        }
        val cmd = if (on) "0101" else "0100"
        // Property 73 uses the same 01 enable layout as the sleep setting, with the flag 01 or 00.
        val propId = 73
        return setCmd(deviceId, propId, cmd)
    }

    suspend fun setNightLightBrightness(deviceId: String, value: Int): Int {
        if (MeshConnection.get().isConnected) {
            return suspendCoroutine { continuation ->
                DeviceMeshChannel.setNightLightBrightness(value, object : IControlCallback {
                    override fun onSetNightLightStatus() {
                        continuation.resume(0)
                    }
                })
            }
        }
        // Sub-command 02 followed by the brightness byte. For example, 80 gives "0250".
        val cmd = "02${value.toHexString()}"
        val propId = 70
        return setCmd(deviceId, propId, cmd)
    }

    suspend fun setNightLightEnable(deviceId: String, on: Boolean): Int {
        if (MeshConnection.get().isConnected) {
            return suspendCoroutine { continuation ->
                DeviceMeshChannel.setNightLightEnable(on, object : IControlCallback {
                    override fun onSetNightLightStatus() {
                        continuation.resume(0)
                    }
                })
            }
        }
        val cmd = if (on) "0101" else "0100"
        // Property 70 is shared by night-light enable (01), brightness (02) and time (03).
        val propId = 70
        return setCmd(deviceId, propId, cmd)
    }

    suspend fun setNightLightTime(
        deviceId: String,
        startHour: Int,
        startMinute: Int,
        endHour: Int,
        endMin: Int,
    ): Int {
        // Four two-character fields, start then end. For example, 22:30 to 07:00 gives "161E0700".
        // The value is built before the connection check because both paths use it.
        val param = startHour.toHexString() + startMinute.toHexString() +
                endHour.toHexString() + endMin.toHexString()
        if (MeshConnection.get().isConnected) {
            return suspendCoroutine { continuation ->
                DeviceMeshChannel.setNightLightTime(param, object : IControlCallback {
                    override fun onSetNightLightStatus() {
                        continuation.resume(0)
                    }
                })
            }
        }
        // Prefixes sub-command 03. With the example above, the command is "03161E0700".
        val cmd = "03$param"
        val propId = 70
        return setCmd(deviceId, propId, cmd)
    }

    suspend fun deleteTimer(
        deviceId: String,
        ids: List<Long>,
    ): Int {
        // The layout is one count byte followed by one byte per id.
        val payloadLen = 1 + ids.size
        val payloadBytes = ByteArray(payloadLen)
        payloadBytes[0] = ids.size.toByte()
        for (i in ids.indices) {
            // toByte keeps only the low 8 bits of each Long id, so 257 is encoded as 01.
            payloadBytes[i + 1] = ids[i].toByte()
        }
        // Uses lowercase hex, unlike toHexString above. For example, ids [3, 10] give "02030a",
        // and an empty list gives "00".
        val timeParam = payloadBytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (MeshConnection.get().isConnected) {
            return suspendCoroutine { continuation ->
                TimerMeshChannel.deleteTimer(timeParam, object : IControlCallback {
                    override fun onSetTimerStatus() {
                        continuation.resume(0)
                    }
                })
            }
        }
        val propId = 69
        val suffix = "${timeParam}"
        // The cloud delete uses action byte 02 on property 69. For example, "02" + "02030a" gives
        // "0202030a".
        return setCmd(deviceId, propId, "02$suffix")
    }

    suspend fun addOrUpdateTimer(
        deviceId: String,
        timing: Timing,
        isNew: Boolean,
    ): Int {
        if (MeshConnection.get().isConnected) {
            return suspendCoroutine { continuation ->
                TimerMeshChannel.addOrUpdateTimer(timing.toHexString(), isNew, object : IControlCallback {
                    override fun onSetTimerStatus() {
                        continuation.resume(0)
                    }
                })
            }
        }
        // On property 69, the action byte is 01 for add and 03 for update, alongside 02 for delete
        // above.
        val actionStr = if (isNew) "01" else "03"
        val propId = 69
        val suffix = "${timing.toHexString()}"
        return setCmd(deviceId, propId, "$actionStr$suffix")
    }
}
