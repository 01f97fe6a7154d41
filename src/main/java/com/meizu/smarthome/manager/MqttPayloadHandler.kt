/*
 * Applies one MQTT status payload to the DeviceStatus held by a DeviceInfo, changing that object
 * in place and returning nothing. onHandle walks the payload's sections in a fixed order: common,
 * light, fan light, switch, outlet, gateway and curtain, then makes further passes over the common
 * section's nested deviceInfo JSON for gateway, heater, up-down light, floor task lamp and natural
 * light statuses. Most keys are applied only when present and non-empty, and numbers that fail to
 * parse are skipped, so missing data leaves earlier values untouched. Only the common and light
 * sections run for every status; the others need the matching DeviceStatus subclass, and when two
 * passes write the same field the later one wins.
 */
package com.meizu.smarthome.manager

import com.google.gson.reflect.TypeToken
import com.jeremyliao.liveeventbus.LiveEventBus
import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.DeviceStatus
import com.meizu.smarthome.bean.IotDeviceStatusBean
import com.meizu.smarthome.bean.IotMeshStatusBean
import com.meizu.smarthome.bean.SwitchPanelInfo
import com.meizu.smarthome.bean.status.CurtainDeviceStatus
import com.meizu.smarthome.bean.status.FanLightDeviceStatus
import com.meizu.smarthome.bean.status.FloorTaskLampDeviceStatus
import com.meizu.smarthome.bean.status.GatewayDeviceStatus
import com.meizu.smarthome.bean.status.HeaterDeviceStatus
import com.meizu.smarthome.bean.status.NaturalLightDeviceStatus
import com.meizu.smarthome.bean.status.OutletDeviceStatus
import com.meizu.smarthome.bean.status.SwitchDeviceStatus
import com.meizu.smarthome.bean.status.TableLightDeviceStatus
import com.meizu.smarthome.bean.status.UpDownLightDeviceStatus
import com.meizu.smarthome.device.MqttDevicePayload
import com.meizu.smarthome.event.custom.MeshInfoChangeEvent
import com.meizu.smarthome.util.LogUtil

/**
 * Holds no state besides the log tag; all data lives in the DeviceStatus reached through the
 * deviceInfo argument.
 */
object MqttPayloadHandler {
    private const val TAG = "SM_MqttPayloadHandler"
    /**
     * status is read once into a local val, which lets every later "status is X" check smart-cast
     * it and lets all sections write to the same object.
     */
    fun onHandle(deviceInfo: DeviceInfo, payload: MqttDevicePayload) {
        val status: DeviceStatus = deviceInfo.status

        payload.common.apply {
            // An empty common section skips every key below, including the nested deviceInfo
            // parsing.
            if(isNotEmpty()) {
                get("connectState")?.takeIf { !it.isNullOrEmpty() }?.let {
                    // Only the exact string "1" means connected; any other non-empty value, such
                    // as "0" or "true", sets false.
                    status.connectState = it == "1"
                }
                get("versionValue")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.version = it
                }
                get("latestSyncTimestamp")?.takeIf { !it.isNullOrEmpty() }?.let {
                    // A value that is not a whole number is ignored and the previous timestamp is
                    // kept.
                    it.toLongOrNull()?.let { ts -> status.latestSyncTimestamp = ts }
                }
                get("peneMeshInfo")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.meshInfo = it
                    // Posted only after meshInfo is stored, so a listener that reads the status
                    // sees the new value; the event carries just the device id.
                    LiveEventBus.get<MeshInfoChangeEvent>("mesh_info_change")
                        .post(MeshInfoChangeEvent(deviceInfo.deviceId))
                }
                get("deviceInfo")?.takeIf { !it.isNullOrEmpty() }?.let {
                    // deviceInfo is a JSON string nested inside the section; it is turned into a
                    // map once here and reused for the three lookups below.
                    val infoMap = IotMeshStatusBean.jsonToMap(it)
                    IotMeshStatusBean.getJsonValue(infoMap, "sch_id")
                        .takeIf { !it.isNullOrEmpty() }?.let { sch ->
                            status.schId = sch
                        }
                    IotMeshStatusBean.getJsonValue(infoMap, "lightRhythmState")
                        .takeIf { !it.isNullOrEmpty() }?.let { state ->
                            state.toIntOrNull()?.let {
                                status.rhythmState = it
                                // Only bit 0 decides support: a state of 3 stores 3 and sets
                                // support true, while 2 stores 2 and sets it false.
                                status.isSupportRhythm = it and 0x1 == 1
                            }
                        }
                    // Support is set to true whenever led_mode has any non-empty value, even if
                    // the number below fails to parse and sceneMode keeps its old value.
                    IotMeshStatusBean.getJsonValue(infoMap, "led_mode")
                        .takeIf { !it.isNullOrEmpty() }?.also { mode ->
                        status.isSupportSceneMode = true
                            mode.toIntOrNull()?.let {
                                status.sceneMode = it
                            }
                    } ?: let {
                        // Runs when led_mode is missing or empty, so a deviceInfo without that key
                        // clears scene mode support.
                        status.isSupportSceneMode = false
                    }
                }
            }
        }

        // Applied to every status type, with no subclass check; subclass sections later in the
        // method may overwrite the same fields.
        payload.light.apply {
            if(isNotEmpty()) {
                get("powerState")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.switchOn = it == "1"
                }
                get("gearList")?.takeIf { !it.isNullOrEmpty() }?.let {
                    try {
                        // Each parsed gear writes its temperature into the slot with the same
                        // index, so a two-element list replaces slots 0 and 1 and leaves any later
                        // slots as they were.
                        val list =   DeviceStatus.GSON.fromJson<List<IotDeviceStatusBean.GearBean>>(it, object : TypeToken<List<IotDeviceStatusBean.GearBean>>() {}.type)
                        list.forEachIndexed { index, gearBean ->
                            status.temperatureGears[index] = gearBean.temperature
                        }
                    } catch (t: Exception) {
                        // A parse failure, or a failure while storing a slot, is only logged;
                        // gears written before the failure stay in place.
                        LogUtil.w(TAG, "parse gear list error. ${t.message}")
                    }
                }
                get("temperature")?.takeIf { !it.isNullOrEmpty() }?.let {
                    it.toIntOrNull()?.let {
                        status.temperature = it
                    }
                }
                get("brightness")?.takeIf { !it.isNullOrEmpty() }?.let {
                    // brightnessDecimal is only read when brightness is present, and falls back to
                    // 0 when it is absent or not a number: brightness "45" with no decimal calls
                    // parseUserBrightness(45, 0, deviceInfo).
                    val decimalStr = get("brightnessDecimal") ?: "0"
                    val brightnessDecimal = decimalStr.toIntOrNull()?:0
                    it.toIntOrNull()?.let {
                        status.userBrightness = DeviceStatus.parseUserBrightness(it,brightnessDecimal, deviceInfo)
                    }
                }
                get("fadeState")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.fadeState = it == "1"
                }
                get("upperLed")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.upperLed = it == "1"
                }
                get("ldrAutoSwitch")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.ldrAutoSwitch = it == "1"
                }
                get("seatSwitch")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.seatSwitch = it == "1"
                }
                get("beepSwitch")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.beepSwitch = it == "1"
                }
                get("timerCtrl")?.takeIf { !it.isNullOrEmpty() }?.let {
                    // The same raw timerCtrl string is handed to four separate helpers, each
                    // extracting one part of the timer.
                    status.timerState = TableLightDeviceStatus.getTimerState(it)
                    status.timerPauseStamp = TableLightDeviceStatus.getTimerPauseStamp(it)
                    status.timerEndStamp = TableLightDeviceStatus.getTimerEndStamp(it)
                    status.timerGear = TableLightDeviceStatus.getTimerGear(it)
                }

            }
        }

        payload.fanLight.apply {
            // Runs after the light section, so when both carry powerState, gearList, temperature
            // or brightness, the values here are the ones kept.
            if(isNotEmpty() && status is FanLightDeviceStatus) {
                get("powerState")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.switchOn = it == "1"
                }
                get("fanOnOff")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.fanOnOff = it == "1"
                }
                get("fanMode")?.takeIf { !it.isNullOrEmpty() }?.let {
                    it.toIntOrNull()?.let {
                        status.fanMode = it
                    }
                }
                get("fanGear")?.takeIf { !it.isNullOrEmpty() }?.let {
                    it.toIntOrNull()?.let {
                        status.fanGear = it
                    }
                }
                get("gearList")?.takeIf { !it.isNullOrEmpty() }?.let {
                    try {
                        val list =   DeviceStatus.GSON.fromJson<List<IotDeviceStatusBean.GearBean>>(it, object : TypeToken<List<IotDeviceStatusBean.GearBean>>() {}.type)
                        list.forEachIndexed { index, gearBean ->
                            status.temperatureGears[index] = gearBean.temperature
                        }
                    } catch (t: Exception) {
                        LogUtil.w(TAG, "parse gear list error. ${t.message}")
                    }
                }
                get("temperature")?.takeIf { !it.isNullOrEmpty() }?.let {
                    it.toIntOrNull()?.let {
                        status.temperature = it
                    }
                }
                get("brightness")?.takeIf { !it.isNullOrEmpty() }?.let {
                    val decimalStr = get("brightnessDecimal") ?: "0"
                    val brightnessDecimal = decimalStr.toIntOrNull()?:0
                    it.toIntOrNull()?.let {
                        status.userBrightness = DeviceStatus.parseUserBrightness(it,brightnessDecimal, deviceInfo)
                    }
                }
            }
        }


        payload.switchs.apply {
            // Switch settings are read as "1" flags; any other non-empty value turns the flag off.
            if(isNotEmpty() && status is SwitchDeviceStatus) {
                get("memory")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.memory = it == "1"
                }
                get("led")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.led = it == "1"
                }
                get("deputy")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.deputy = it == "1"
                }
                get("pairKeyFull")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.pairKeyFull = it == "1"
                }
                get("panelInfo")?.takeIf { !it.isNullOrEmpty() }?.let {
                    try {
                        // The whole panel update sits in one try block, so a malformed panelInfo
                        // or any failure below leaves status.panelInfo as it was and only logs an
                        // error.
                        val panelInfoList: List<SwitchPanelInfo> = DeviceStatus.GSON.fromJson<List<SwitchPanelInfo>>(it, object: TypeToken<List<SwitchPanelInfo>>(){}.type)
                        get("inaState")?.takeIf { !it.isNullOrEmpty() }?.let {
                            // With three keys and an inaState of 5 (binary 101), keys 0 and 2 get
                            // isRelay true and key 1 gets false; a non-numeric inaState leaves
                            // every isRelay at its parsed value.
                            it.toIntOrNull()?.let {
                                // each bit of the state is the relay of one key
                                panelInfoList.forEachIndexed { index, switchPanelInfo ->
                                    switchPanelInfo.isRelay = (it ushr index) and 0x1 == 1
                                }
                            }
                        }
                        // keep the name, icon and room set for each key before
                        if(status.panelInfo?.isNotEmpty() == true) {
                            panelInfoList.forEachIndexed { index, switchPanelInfo ->
                                if (index >= status.panelInfo.size) return@forEachIndexed
                                        lateinit var panelInfo: SwitchPanelInfo
                                        try {
                                            // An index error here would reach the outer catch,
                                            // which logs it and leaves the old panel list in
                                            // place.
                                            panelInfo = status.panelInfo[index]
                                        } catch (e: Exception) {
                                            throw e
                                        }
                                // Only keyName, iconIndex and roomId are carried over, so the
                                // relay flags set from inaState above survive the merge.
                                switchPanelInfo.keyName = status.panelInfo[index].keyName
                                switchPanelInfo.iconIndex = status.panelInfo[index].iconIndex
                                switchPanelInfo.roomId = panelInfo.roomId
                            }

                        }
                        // The list is swapped in whole only after parsing and merging have
                        // finished.
                        status.panelInfo = panelInfoList
                    }catch (e: Exception) {
                        LogUtil.e(TAG, "parseSwitchPanelInfo error")
                    }
                }
            }
        }

        payload.outlet.apply {
            // Applied only to outlet statuses; both values are "1" flags.
            if(isNotEmpty() && status is OutletDeviceStatus) {
                get("powerState")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.switchOn = it == "1"
                }
                get("memory")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.memory = it == "1"
                }
            }
        }
        payload.gateway.apply {
            if(isNotEmpty() && status is GatewayDeviceStatus) {
                get("subDeviceList")?.takeIf { !it.isNullOrEmpty() }?.let {
                    try {
                        // The parsed list replaces the old sub-device list outright; on a parse
                        // error the old list is kept.
                        val list = DeviceStatus.GSON.fromJson<List<String>>(it, object : TypeToken<List<String>>(){}.type)
                        status.subDeviceList = list
                    }catch (t: Exception) {
                        LogUtil.e(TAG, "parse sub device list error. ${t.message}")
                    }
                }
            }
        }

        payload.common.apply {
            val deviceStatus = get("deviceInfo")
            // A second pass over the common section that parses deviceInfo again, this time only
            // for gateway statuses.
            if(isNotEmpty() && !deviceStatus.isNullOrEmpty() && status is GatewayDeviceStatus) {
                val infoMap = IotMeshStatusBean.jsonToMap(deviceStatus)
                IotMeshStatusBean.getJsonValue(infoMap, "sch_cnts").let {
                    try {
                        val list = DeviceStatus.GSON.fromJson<List<Int>>(it, object: TypeToken<List<Int>>(){}.type)
                        // Only the first element is used: "[3,0]" gives schCount 3. A missing
                        // value, an empty list or bad JSON throws inside the try, which logs it
                        // and keeps the old count.
                        status.schCount = list[0]
                    }catch (t: Exception) {
                        LogUtil.e(TAG, "parse sub device list error. ${t.message}")
                    }
                }
            }
        }

        payload.curtain.apply {
            // Curtain values are stored as raw integers; a non-numeric value leaves the field
            // unchanged.
            if(isNotEmpty() && status is CurtainDeviceStatus) {
                get("hasTrip")?.takeIf { !it.isNullOrEmpty() }?.let {
                    status.hasTrip = it == "1"
                }
                get("state")?.takeIf { !it.isNullOrEmpty() }?.let {
                    it.toIntOrNull()?.let {
                        status.state = it
                    }
                }
                get("direction")?.takeIf { !it.isNullOrEmpty() }?.let {
                    it.toIntOrNull()?.let {
                        status.direction = it
                    }
                }
                get("munualStartEnable")?.takeIf { !it.isNullOrEmpty() }?.let {
                    it.toIntOrNull()?.let {
                        status.munualStartEnable = it
                    }
                }
                get("progress")?.takeIf { !it.isNullOrEmpty() }?.let {
                    it.toIntOrNull()?.let {
                        status.progress = it
                    }
                }
            }
        }

        payload.common.apply {
            // This local deviceInfo string shadows the method's deviceInfo parameter for the rest
            // of this block.
            val deviceInfo = get("deviceInfo")
            if(!deviceInfo.isNullOrEmpty() && status is HeaterDeviceStatus) {
                val json = IotMeshStatusBean.jsonToMap(deviceInfo)
                val light = IotMeshStatusBean.getJsonValue(json, "light_state").toIntOrNull()
                // packed as mode (bits 16+), brightness (bits 8-15) and fade flag (bits 0-7)
                light?.let {
                    // For light_state 0x035001 (217089): mode is 3, brightness is 0x50 = 80, the
                    // low byte 1 sets fadeState, and switchOn becomes true because the mode is not
                    // 0.
                    status.lightMode = it shr 16
                    status.userBrightness = ((it shr 8) and 0xff).toFloat()
                    status.fadeState = (it and 0xff) != 0
                    // switchOn is derived from lightMode, so it must come after lightMode is
                    // assigned.
                    status.switchOn = status.lightMode != 0
                }
                val lastMode = IotMeshStatusBean.getJsonValue(json, "last_mode").toIntOrNull()
                lastMode?.let {
                    status.lastMode = it
                }
                val airOut = IotMeshStatusBean.getJsonValue(json, "air_out").toIntOrNull()
                airOut?.let {
                    // The high byte is the wind gear and the low byte the auto temperature: 0x0219
                    // (537) gives windGear 2 and autoTemperature 25.
                    status.windGear = it shr 8
                    status.autoTemperature = it and 0xff
                }
                val sway = IotMeshStatusBean.getJsonValue(json, "sway").toIntOrNull()
                sway?.let {
                    // Split the same way as air_out: bits 8 and up give the direction mode, the
                    // low byte gives the fixed degree.
                    status.windDirectionMode = it shr 8
                    status.degreeOfFixDirection = it and 0xff
                }
                val aeration = IotMeshStatusBean.getJsonValue(json, "aeration").toIntOrNull()
                aeration?.let {
                    status.aerationGear = it
                }
                val mode = IotMeshStatusBean.getJsonValue(json, "mode").toIntOrNull()
                mode?.let {
                    status.heaterMode = it
                }
                val area = IotMeshStatusBean.getJsonValue(json, "area").toIntOrNull()
                area?.let {
                    status.roomSize = it
                }
                val switchState = IotMeshStatusBean.getJsonValue(json, "switch_state").toIntOrNull()
                switchState?.let {
                    // Any non-zero value turns the heater switch on.
                    status.heaterSwitch = it != 0
                }
                val heaterCap = IotMeshStatusBean.getJsonValue(json,
                    "heaterCap").toIntOrNull()
                heaterCap?.let {
                    status.heaterCap = it
                }
                val prvContac = IotMeshStatusBean.getJsonValue(json,
                    "prvContact").toIntOrNull()
                prvContac?.let {
                    // The mere presence of a numeric prvContact marks support; when the key is
                    // absent the support flag is left as it was, not reset.
                    status.isSupportPrvContract = true
                    status.prvContractOn = it != 0
                }
                val brightness = IotMeshStatusBean.getJsonValue(json,
                    "brightness").toIntOrNull()
                brightness?.let {
                    // Runs after the light_state decoding above, so a separate brightness value
                    // overrides the brightness taken from light_state.
                    status.userBrightness = it.toFloat()
                }
            }
        }

        payload.common.apply {
            val deviceInfo = get("deviceInfo")
            if(!deviceInfo.isNullOrEmpty() && status is UpDownLightDeviceStatus) {
                val json = IotMeshStatusBean.jsonToMap(deviceInfo)
                // For up-down lights the gear list comes from the nested deviceInfo JSON, filling
                // temperatureGears index by index just as the light section does.
                val gearList = IotMeshStatusBean.getJsonValue(json, "gearList")
                gearList.takeIf { !it.isNullOrEmpty() }?.let {
                    try {
                        val list =   DeviceStatus.GSON.fromJson<List<IotDeviceStatusBean.GearBean>>(it, object : TypeToken<List<IotDeviceStatusBean.GearBean>>() {}.type)
                        list.forEachIndexed { index, gearBean ->
                            status.temperatureGears[index] = gearBean.temperature
                        }
                    } catch (t: Exception) {
                        LogUtil.w(TAG, "parse gear list error. ${t.message}")
                    }
                }
                val temperature = IotMeshStatusBean.getJsonValue(json,"temperature").toIntOrNull()
                temperature?.let {
                    status.temperature = it
                }
                val fadeState = IotMeshStatusBean.getJsonValue(json,"fadeState")
                fadeState.takeIf { !it.isNullOrEmpty() }?.let {
                    status.fadeState = it == "1"
                }
                val upon = IotMeshStatusBean.getJsonValue(json,"up_on")
                upon.takeIf { !it.isNullOrEmpty() }?.let {
                    status.upperLightOn = it == "1"
                }
                val downOn = IotMeshStatusBean.getJsonValue(json,"down_on")
                downOn.takeIf { !it.isNullOrEmpty() }?.let {
                    status.downLightOn = it == "1"
                }
                val upBri = IotMeshStatusBean.getJsonValue(json,"up_bri").toIntOrNull()
                upBri?.let {
                    status.upperBrightness = it
                }
                val dwonBri = IotMeshStatusBean.getJsonValue(json,"down_bri").toIntOrNull()
                dwonBri?.let {
                    status.downBrightness = it
                }
                // Recomputed on every pass from the current flags, so the light counts as on if
                // either half is on, even when up_on or down_on were absent and kept older values.
                status.switchOn = status.downLightOn || status.upperLightOn
            }
        }
        payload.common.apply {
            val deviceInfo = get("deviceInfo")
            if(!deviceInfo.isNullOrEmpty() && status is FloorTaskLampDeviceStatus) {
                // Floor task lamp settings are all read from the nested deviceInfo JSON; "1"
                // strings become true and numbers are stored as parsed.
                val json = IotMeshStatusBean.jsonToMap(deviceInfo)
                val autoLed = IotMeshStatusBean.getJsonValue(json, "auto_led")
                autoLed.takeIf { !it.isNullOrEmpty() }?.let {
                    status.autoLed = it == "1"
                }
                val autoLedMode = IotMeshStatusBean.getJsonValue(json, "auto_led_mode").toIntOrNull()
                autoLedMode?.let {
                    status.autoLedMode = it
                }
                val ledMode = IotMeshStatusBean.getJsonValue(json, "led_mode").toIntOrNull()
                ledMode?.let {
                    // focusMode is true only when led_mode is exactly 4; any other number sets it
                    // false.
                    status.focusMode = it == 4
                }
                val focusRemainTime = IotMeshStatusBean.getJsonValue(json, "focus_remain_time").toIntOrNull()
                focusRemainTime?.let {
                    status.focusRemainTime = it
                }
                val bodyReactive = IotMeshStatusBean.getJsonValue(json, "body_reactive")
                bodyReactive.takeIf { !it.isNullOrEmpty() }?.let {
                    status.bodyReactive = it == "1"
                }
                val bodyReactiveLed = IotMeshStatusBean.getJsonValue(json, "body_reactive_led")
                bodyReactiveLed.takeIf { !it.isNullOrEmpty() }?.let {
                    status.bodyReactiveLed = it == "1"
                }
                val bodyReactiveDistance = IotMeshStatusBean.getJsonValue(json, "body_reactive_distance").toIntOrNull()
                bodyReactiveDistance?.let {
                    status.bodyReactiveDistance = it
                }
                val noBodyTime = IotMeshStatusBean.getJsonValue(json, "no_body_time").toIntOrNull()
                noBodyTime?.let {
                    status.noBodyTime = it
                }
                val screenClose = IotMeshStatusBean.getJsonValue(json, "screen_close")
                screenClose.takeIf { !it.isNullOrEmpty() }?.let {
                    status.screenClose = it == "1"
                }
                val timerScreenOff = IotMeshStatusBean.getJsonValue(json, "timer_screen_off")
                timerScreenOff.takeIf { !it.isNullOrEmpty() }?.let {
                    status.timerScreenOff = it == "1"
                }
                val screenOffTime = IotMeshStatusBean.getJsonValue(json, "screen_off_time")
                screenOffTime.takeIf { !it.isNullOrEmpty() }?.let {
                    // screen_off_time is stored as the raw string, without numeric parsing.
                    status.screenOffTime = it
                }
            }
        }
        payload.common.apply {
            val deviceInfo = get("deviceInfo")
            if(!deviceInfo.isNullOrEmpty() && status is NaturalLightDeviceStatus) {
                // Natural light flags come from the nested deviceInfo JSON; each key is applied
                // only when non-empty, and only "1" counts as true.
                val json = IotMeshStatusBean.jsonToMap(deviceInfo)
                val swLed = IotMeshStatusBean.getJsonValue(json, "sw_led")
                swLed.takeIf { !it.isNullOrEmpty() }?.let {
                    status.wallStateSwitch = it == "1"
                }
                val aidActive = IotMeshStatusBean.getJsonValue(json, "aidActive")
                aidActive.takeIf { !it.isNullOrEmpty() }?.let {
                    status.sleepAidActive = it == "1"
                }
                val aidOn = IotMeshStatusBean.getJsonValue(json, "aidOn")
                aidOn.takeIf { !it.isNullOrEmpty() }?.let {
                    status.sleepAidEnable = it == "1"
                }
                val wkActive = IotMeshStatusBean.getJsonValue(json, "wkActive")
                wkActive.takeIf { !it.isNullOrEmpty() }?.let {
                    status.wakeUpActive = it == "1"
                }
                val wkOn = IotMeshStatusBean.getJsonValue(json, "wkOn")
                wkOn.takeIf { !it.isNullOrEmpty() }?.let {
                    status.wakeUpEnable = it == "1"
                }
            }
        }
    }

}
