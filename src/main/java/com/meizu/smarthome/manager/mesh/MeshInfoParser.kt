/*
 * Reads bedside-light settings from mesh info, where each numbered key maps to a string that
 * HexUtil.decodeHex turns into bytes whose positions carry separate fields. getBatteryState parses
 * the JSON itself and writes into the given status object. The other functions read an
 * already-built map and return a value or pass values to a callback. Three of them read different
 * byte offsets of the same key "71". The object holds no mutable state, and each function falls
 * back to fixed defaults when its key is missing or empty.
 */
package com.meizu.smarthome.manager.mesh

import com.meizu.smarthome.bean.status.BedsideLightDeviceStatus
import com.meizu.smarthome.util.HexUtil
import com.meizu.smarthome.util.LogUtil
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object MeshInfoParser {
    private const val TAG = "SM_MeshInfoParser"
    
    /**
     * 从MeshInfo中获取电池状态
     */
    @JvmStatic
    fun getBatteryState(status: BedsideLightDeviceStatus, jsonString: String) {
        // Key "73": byte[0] 电量, byte[1] 充电中(1), byte[3] 充电指示(1)
        try {
            LogUtil.d(TAG, "getBatteryState jsonString = $jsonString")
            // 解析JSON字符串
            val jsonMap = Json.decodeFromString<Map<String, String>>(jsonString).toMap()
            val battery = jsonMap["73"]
            
            if (!battery.isNullOrEmpty()) {
                val batteryByte = HexUtil.decodeHex(battery)
                // Byte.toInt sign-extends, so a byte above 0x7F gives a negative battery level;
                // byte[2] is skipped.
                status.battery = batteryByte[0].toInt()
                status.charging = batteryByte[1].toInt() == 1
                // A value with fewer than four bytes throws IndexOutOfBounds, which the catch
                // turns into the defaults.
                status.chargeIndicator = batteryByte[3].toInt() == 1
            } else {
                // 如果Mesh返回数据为空，默认灌入电量100且不充电状态
                status.battery = 100
                status.charging = false
                status.chargeIndicator = true
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "getBatteryState error: ${e.message}")
            status.battery = 100
            status.charging = false
            status.chargeIndicator = true
        }
    }
    
    /**
     * 获取灯睡眠时间（分钟）
     */
    fun getAISleepTime(meshInfoMap: Map<String, String>): Int {
        val AISleepTime = meshInfoMap["71"]
        // A missing key returns 0, while a parse failure below returns 24 * 60, so callers can
        // tell the two apart.
        if (AISleepTime.isNullOrEmpty()) {
            return 0
        }
        
        return try {
            val AISleepTimeByte = HexUtil.decodeHex(AISleepTime)
            
            // byte[3..4] 组成的值, 超出一天范围时取 24 * 60
            val sleepDurationinMinute = HexUtil.byteToLong(
                byteArrayOf(AISleepTimeByte[3], AISleepTimeByte[4]), 0, 2, false
            ).toInt()
            
            // Clamps to the range of one day, for example 90 stays 90, while 2000 or a negative
            // value becomes 1440.
            if (sleepDurationinMinute < 0 || sleepDurationinMinute >= 24 * 60) {
                24 * 60
            } else {
                sleepDurationinMinute
            }
        } catch (e: Exception) {
            24 * 60
        }
    }
    
    /**
     * 获取灯睡眠时长
     */
    fun getLightSleepDuration(meshInfoMap: Map<String, String>): Int {
        val lightSleepValue = meshInfoMap["71"]
        if (lightSleepValue.isNullOrEmpty()) {
            // The default is 10 both here and on a decode failure.
            return 10
        }
        
        return try {
            val lightSleepValueByte = HexUtil.decodeHex(lightSleepValue)
            lightSleepValueByte[1].toInt()
        } catch (e: Exception) {
            10
        }
    }
    
    /**
     * 获取灯睡眠状态
     */
    fun getLightSleepState(meshInfoMap: Map<String, String>): Boolean {
        val lightSleepValue = meshInfoMap["71"]
        if (lightSleepValue.isNullOrEmpty()) {
            return false
        }
        
        return try {
            val lightSleepValueByte = HexUtil.decodeHex(lightSleepValue)
            lightSleepValueByte[0].toInt() == 1
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 获取灯定时任务ID列表
     */
    fun getLightTimerIds(meshInfoMap: Map<String, String>): List<Long> {
        val taskIdValue = meshInfoMap["69"]
        if (taskIdValue.isNullOrEmpty()) {
            return emptyList()
        }
        
        val ids = mutableListOf<Long>()
        try {
            val taskIdValueByte = HexUtil.decodeHex(taskIdValue)
            // 第一个byte是数量
            val count = taskIdValueByte[0].toInt()
            // If the count byte is negative, the range is empty and no ids are added; for bytes 2,
            // 5, 10 this yields [5, 10].
            for (n in 1..count) {
                ids.add(taskIdValueByte[n].toLong())
            }
        } catch (e: Exception) {
        }
        // If the count exceeds the bytes present, the exception is swallowed and the ids read so
        // far are returned.
        return ids
    }
    
    /**
     * 解析小夜灯信息
     */
    fun getNightLightInfo(
        meshInfoMap: Map<String, String>, 
        callback: (
            isEnabled: Boolean,
            brightness: Int,
            temperature: Int,
            startHour: Int,
            startMinute: Int,
            endHour: Int
        ) -> Unit
    ) {
        val jsonString = meshInfoMap["70"]
        if (jsonString.isNullOrEmpty()) {
            // 使用默认值
            callback(false, 20, 0, 0, 6, 0)
            return
        }
        
        // The callback is called inside the try, so an exception it throws also triggers a second
        // call with the defaults.
        try {
            val nightLightInfoByte = HexUtil.decodeHex(jsonString)
            callback(
                nightLightInfoByte[0].toInt() == 1,
                nightLightInfoByte[1].toInt(),
                nightLightInfoByte[2].toInt(),
                nightLightInfoByte[3].toInt(),
                nightLightInfoByte[4].toInt(),
                nightLightInfoByte[5].toInt()
            )
        } catch (e: Exception) {
            // 发生异常时使用默认值
            callback(false, 20, 0, 0, 6, 0)
        }
    }
}
