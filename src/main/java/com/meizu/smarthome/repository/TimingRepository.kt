/*
 * Adds, updates, deletes and loads a device's timings, picking one of two back ends by the
 * device's iotName. Each public suspend function first fetches device info through a callback
 * bridged with suspendCoroutine. A device named "T25N" goes through MeshSetChannel plus the mesh
 * timing endpoints of NetRequest, and every other device goes through TimingTaskManager. On the
 * mesh path a write reaches the server only after the local mesh call returns 0 and a mesh address
 * is known. Server records become Timing objects through two private converters.
 */
package com.meizu.smarthome.repository

import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.MeshTimingTaskBean
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.biz.timing.Schedule
import com.meizu.smarthome.compose.biz.timing.Timing
import com.meizu.smarthome.loader.DeviceConfigLoader
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.TimingTaskManager
import com.meizu.smarthome.manager.device.MeshSetChannel
import com.meizu.smarthome.net.NetRequest
import com.meizu.smarthome.util.WorkerScheduler
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.serialization.json.Json
import rx.functions.Action1

/**
 * Holds no state between calls; each function keeps its path choice in locals captured by its
 * callbacks.
 */
object TimingRepository {
    /**
     * Passed to TimingTaskManager as the caller tag; the handler classes log under the same
     * string.
     */
    private const val TAG = "SM_TimingRepository"
    // 将服务器数据转换为Timing列表
    private fun transformServerData(serverTimings: List<TimingTaskBean.Timing>): List<Timing> {
        // Maps each server record to one Timing in input order; an empty list gives an empty
        // result.
        val timings = mutableListOf<Timing>()
        for (item in serverTimings) {

            timings.add(
                Timing.fromServerData(
                    item.id,
                    item.active,
                    item.schedule.time,
                    item.schedule.evt,
                    item.schedule?.days
                )
            )
        }
        return timings
    }
    private fun transformServerJsonData(serverTimings: List<MeshTimingTaskBean.Timing>): List<Timing> {
        val timings = mutableListOf<Timing>()
        // With ignoreUnknownKeys set to false, any key in scheduleJson that Schedule lacks makes
        // decoding throw, and that exception is not caught here.
        val json = Json{
            ignoreUnknownKeys = false
        }

        for (item in serverTimings) {
            // Each mesh record stores its schedule as a JSON string, so it is decoded before time,
            // evt and days can be read.
            val schedule = json.decodeFromString<Schedule>(item.scheduleJson)
            timings.add(
                 Timing.fromServerData(
                    item.id,
                    item.active,
                    schedule.time,
                    schedule.evt,
                    schedule.days
                )
            )
        }
        return timings
    }
    suspend fun addOrUpdateTiming(deviceId: String, timing: Timing, isNew: Boolean): Boolean {
        // Both locals are written inside the device-info callback and read after the suspension
        // ends, so they carry which path to take.
        var isSupport = false
        var meshAddress: String? = null
        // For T25N this resumes with true only to leave the suspension; for other devices the
        // value is TimingTaskManager's success flag, which is the final answer.
        val result = suspendCoroutine<Boolean?> { continuation ->
            DeviceManager.getDeviceInfo(
                deviceId,
                Action1<DeviceInfo> { info ->
                    if (info.iotName == "T25N") {
                        isSupport = true
                        meshAddress = info.status?.deviceId
                        continuation.resume(true)
                    } else {
                        // Builds the server bean from the schedule Timing.getSchedule returns,
                        // copying evt, time, days and the active flag.
                        val timingSchedule = Timing.getSchedule(timing)
                        val evt = timingSchedule.evt
                        val timingInfoNew = TimingTaskBean.Timing(timing.id, evt)
                        timingInfoNew.schedule.time = timingSchedule.time
                        timingInfoNew.schedule.days = timingSchedule.days
                        timingInfoNew.active = timing.active
                        TimingTaskManager.addTimingInfo(
                            deviceId,
                            TAG,
                            timingInfoNew
                        ) { success -> continuation.resume(success) }
                    }
                })
        }
        // On the non-mesh path the add has already completed inside the callback, so its flag is
        // returned as is.
        if (!isSupport) {
            return result!!
        }
        // A return code of 0 counts as success; any other value skips the server and returns
        // false.
        val rt = MeshSetChannel.addOrUpdateTimer(deviceId, timing, isNew)
        // Example: rt is 0 but status.deviceId was null, so meshAddress stays null and the call
        // returns false without contacting the server.
        if (rt == 0 && !meshAddress.isNullOrEmpty()) {
            // 提交定时数据到服务器
            return suspendCoroutine { continuation ->
                NetRequest.addMeshTimingTask(
                    AccountStore.getAccessToken(),
                    meshAddress,
                    timing.id,
                    timing.toServerJsonString(),
                    timing.active
                )
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(
                        AddTimingResultHandler(continuation),
                        AddTimingErrorHandler(continuation)
                    )
            }
        }
        return false
    }

    suspend fun deleteTiming(deviceId: String, ids: List<Long>): Boolean {
        var isSupport = false
        // Starting from "" means a missing status leaves the address empty, and the check after
        // the mesh call then rejects it.
        var meshAddress = ""
        val result = suspendCoroutine<Boolean?> { continuation ->
            DeviceManager.getDeviceInfo(deviceId, Action1<DeviceInfo> { info ->
                if (info.iotName == "T25N") {
                    isSupport = true
                    meshAddress = info.status?.deviceId ?: ""
                    continuation.resume(true)
                } else {
                    // Deletes every id in the list through the manager, and its success flag
                    // becomes the function's result.
                    TimingTaskManager.deleteTimingTask(
                        deviceId, TAG, ids
                    ) { success -> continuation.resume(success) }
                }
            })
        }
        if (!isSupport) {
            return result!!
        }
        // The mesh delete must return 0 before the server copy is removed.
        val rt = MeshSetChannel.deleteTimer(deviceId, ids)
        if (rt == 0 && !meshAddress.isNullOrEmpty()) {
            return suspendCoroutine {
                NetRequest.deleteMeshTimingTask(
                    AccountStore.getAccessToken(),
                    meshAddress,
                    ids
                )
                    .subscribeOn(WorkerScheduler.IO.GET)
                    .observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(
                        DeleteTimingResultHandler(it),
                        DeleteTimingErrorHandler(it)
                    )
            }
        }
        return false
    }

    // 查询设备定时信息接口
    suspend fun loadTimingInfo(deviceId: String): List<Timing> {
        return suspendCoroutine { continuation ->
            DeviceManager.getDeviceInfo(deviceId, Action1<DeviceInfo> { info ->
                if (info.iotName == "T25N") {
                    // Queries the mesh endpoint with the status deviceId ("" when absent) and the
                    // configured iotType, which may be null when no config matches.
                    NetRequest.getMeshDeviceTimingTask(
                        AccountStore.getAccessToken(),
                        info.status?.deviceId ?: "",
                        DeviceConfigLoader.getByDeviceInfo(info)?.iotType
                    )
                        .subscribeOn(WorkerScheduler.IO.GET)
                        .observeOn(WorkerScheduler.AndroidMain.GET)
                        .subscribe(
                            { bean -> continuation.resume(transformServerJsonData(bean?.timings ?: emptyList())) },
                            { continuation.resume(mutableListOf()) }
                        )
                } else {
                    // Non-mesh devices load through the manager; a null bean gives an empty list,
                    // and the converted timings are copied into a fresh mutable list.
                    TimingTaskManager.loadTimingInfo(
                        deviceId
                    ) { _, bean ->
                        val timings: List<TimingTaskBean.Timing> = bean?.timings ?: emptyList()
                        val array = mutableListOf<Timing>().toMutableList()
                        array.addAll(
                            transformServerData(
                                timings.toMutableList()
                            ).toMutableList()
                        )
                        continuation.resume(array)
                    }
                }
            })
        }
    }
}
