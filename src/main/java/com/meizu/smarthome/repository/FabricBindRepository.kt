/*
 * Asks a device to drop its Apple Home or Mi Home fabric binding by sending an ECO_DELETE command
 * through the mesh-group request. It wraps the callback-based device lookup and the Rx request in
 * one suspend call. resetAppleHome and resetMiHome only choose the fabric code passed to
 * resetFabric. resetFabric looks up the device, reads the saved token, sends the command on the IO
 * scheduler and resumes the caller from the main-thread callback.
 */
package com.meizu.smarthome.repository

import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.FlymeAccountManager
import com.meizu.smarthome.net.NetRequest
import com.meizu.smarthome.util.WorkerScheduler
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 绑定苹果和小米相关的接口
 */
object FabricBindRepository {
    /**
     * Sent as the value of the ecoDel property; 1 selects the Apple Home fabric and 2 the Mi Home
     * fabric.
     */
    private const val APPLE_HOME_FABRIC = 1
    private const val MI_HOME_FABRIC = 2
    /**
     * Suspends until the command result arrives: 0 on success, the converted IoT error code on
     * failure, 5 when the request itself errors or cannot be sent.
     */
    private suspend fun resetFabric(deviceId: String, fabricType: Int) = suspendCoroutine<Int> { continuation ->
        DeviceManager.getDeviceInfo(deviceId) { deviceInfo ->
            FlymeAccountManager.getSavedToken()?.let { token ->
                deviceInfo?.let {
                    // Both device id arguments come from the same looked-up deviceInfo.
                    NetRequest.sendCommandToMeshGroup(
                        token,
                        "ECO_DELETE",
                        it.iotDeviceId,
                        "ff000001",
                        deviceInfo.iotDeviceId,
                        NetRequest.buildIotProperty("ecoDel", fabricType)
                    ).subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.AndroidMain.GET)
                        .subscribe({
                            // suspendCoroutine allows only one resume. Each path resumes exactly
                            // once: success, error, and the missing-device or missing-token
                            // fallbacks below.
                            continuation.resume(if (it.success) {
                                0
                            } else {
                                // For example, a response with success=false has its code mapped
                                // by DeviceManager instead of being returned raw.
                                DeviceManager.convertIotErrorCode(it.code)
                            })
                        }, {
                            it.printStackTrace()
                            // The stack trace is printed, then the caller gets the same 5 as for a
                            // missing token or device, so the cases cannot be told apart by the
                            // result.
                            continuation.resume(5)
                        })
                } ?: continuation.resume(5)
            } ?: continuation.resume(5)
        }
    }

    /**
     * Suspends until the command result arrives, so it must be called from a coroutine.
     */
    suspend fun resetAppleHome(deviceId: String) = resetFabric(deviceId, APPLE_HOME_FABRIC)

    suspend fun resetMiHome(deviceId: String) = resetFabric(deviceId, MI_HOME_FABRIC)
}
