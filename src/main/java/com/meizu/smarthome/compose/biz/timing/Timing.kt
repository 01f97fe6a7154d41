/*
 * Models one device timer and converts it between four forms: the server's lists (seconds-of-day
 * times, event codes, weekday numbers), display strings, a 7-byte hex string and a JSON string.
 * fromServerData turns server lists into hour/minute fields and a weekday bitmask, while
 * getSchedule and toServerJsonString go back through the private toWeekdayArray,
 * toTimeSecondsArray and toEvtArray helpers. An hour or minute of -1 marks a time the action does
 * not use. For an OPEN_AND_CLOSE timer whose close time comes before its open time, the close time
 * is sent as next-day seconds.
 */
package com.meizu.smarthome.compose.biz.timing

import com.meizu.smarthome.R
import com.meizu.smarthome.util.StringUtil
import kotlinx.serialization.Serializable

/**
 * Hour and minute fields hold -1 when unset. The default weekdayFlag 0x1F sets bits 0 to 4, which
 * is Monday to Friday.
 */
@Serializable
data class Timing(
    var id: Long,
    var active: Boolean = true,
    var openHour: Int = -1,
    var openMin: Int = -1,
    var closeHour: Int = -1,
    var closeMin: Int = -1,
    // Bit (n - 1) set means weekday n (1 = Monday ... 7 = Sunday) is enabled
    var weekdayFlag: Int = 0x1F,
    val action: TimingActionType,
    var funcType: TimingFunctionType
) {
    companion object {
        private const val HOURS_PER_DAY = 24
        private const val MINUTES_PER_HOUR = 60
        private const val INVALID_TIME = -1

        /**
         * Folds seconds into one day and splits them into hour and minute, so 90000 becomes 3600
         * seconds, which is 1:00. The -1 marker passes through as -1 for both parts.
         */
        private fun normalizeTime(totalSeconds: Int): Pair<Int, Int> {
            if (totalSeconds == INVALID_TIME) return INVALID_TIME to INVALID_TIME
            val normalizedSeconds = totalSeconds % (HOURS_PER_DAY * 3600)
            val totalMinutes = normalizedSeconds / 60
            val min = totalMinutes % MINUTES_PER_HOUR
            val hour = (totalMinutes / MINUTES_PER_HOUR) % HOURS_PER_DAY
            return hour to min
        }

        fun fromServerData(
            id: Long,
            active: Boolean,
            time: List<Int>,
            evt: List<Int>,
            days: List<Int>?
        ): Timing {
            val action = getActionByEvt(evt)
            val functionType = getFuncTypeByEvt(evt)

            // The open time is the first list entry and the close time the last. Both first() and
            // last() throw on an empty list.
            val openTime = when (action) {
                TimingActionType.OPEN, TimingActionType.OPEN_AND_CLOSE -> time.first()
                else -> INVALID_TIME
            }
            val closeTime = when (action) {
                TimingActionType.CLOSE, TimingActionType.OPEN_AND_CLOSE -> time.last()
                else -> INVALID_TIME
            }
            val (openHour, openMin) = normalizeTime(openTime)
            val (closeHour, closeMin) = normalizeTime(closeTime)
            // days [1, 3, 7] gives 1 | 4 | 64 = 69. Null falls back to Monday to Friday, and an
            // empty list gives 0. A day outside 1..7 throws IllegalArgumentException.
            val weekdayFlag = days?.fold(0) { acc, day ->
                require(day in 1..7) { "Day must be between 1-7" }
                acc or (1 shl (day - 1))
            } ?: 0x1F

            return Timing(
                id = id,
                active = active,
                openHour = openHour,
                openMin = openMin,
                closeHour = closeHour,
                closeMin = closeMin,
                weekdayFlag = weekdayFlag,
                action = action,
                funcType = functionType
            )
        }

        /**
         * Builds the server form from the same helpers that toServerJsonString uses, so both carry
         * identical lists.
         */
        fun getSchedule(timing: Timing): Schedule {
            val days = timing.toWeekdayArray()
            val time = timing.toTimeSecondsArray()
            val evt = timing.toEvtArray()
            return Schedule(time= time, evt = evt, days = days)
        }
    }

    /**
     * Zero-padded, so hour 7 and minute 5 show as "07:05".
     */
    fun getShowOpenTime(): String {
        return String.format("%02d:%02d", openHour, openMin)
    }

    fun getShowCloseTime(): String {
        return String.format("%02d:%02d", closeHour, closeMin)
    }

    fun getShowWeekdays(): String {
        val weekdays = listOf(
            StringUtil.getString(R.string.txt_monday),
            StringUtil.getString(R.string.txt_Tuesday),
            StringUtil.getString(R.string.txt_Wendnesday),
            StringUtil.getString(R.string.txt_Thursday),
            StringUtil.getString(R.string.txt_Friday) ,
            StringUtil.getString(R.string.txt_Saturday),
            StringUtil.getString(R.string.txt_Sunday)
        )
        // List index i lines up with bit i, so index 0 (Monday) reads bit 0.
        val days = weekdays.filterIndexed { index, _ ->
            weekdayFlag and (1 shl index) != 0
        }
        // All seven days give the everyday string and none gives an empty string. Any other set is
        // joined with an ideographic comma.
        return when {
            days.size == 7 -> StringUtil.getString(R.string.txt_everyday)
            days.isEmpty() -> ""
            else -> days.joinToString("、")
        }
    }

    fun isNextDay(): Boolean {
        if (action != TimingActionType.OPEN_AND_CLOSE) return false
        // Open 22:00 with close 06:30 returns true. Equal open and close times return false.
        return closeHour < openHour || (closeHour == openHour && closeMin < openMin)
    }

    // Encodes as 7 bytes in hex: id, action code, open hour/min, close hour/min, weekday flags
    fun toHexString(): String {
            // The low bit carries the active flag on top of a per-action base of 0, 2 or 4.
            val actionCode = when (action) {
                TimingActionType.OPEN -> if (active) 0x01 else 0x00
                TimingActionType.CLOSE -> if (active) 0x03 else 0x02
                TimingActionType.OPEN_AND_CLOSE -> if (active) 0x05 else 0x04
            }
            // Time slots the action does not use are sent as zero.
            val param1 = when (action) {
                TimingActionType.OPEN -> openHour
                TimingActionType.CLOSE -> 0x00
                TimingActionType.OPEN_AND_CLOSE -> openHour
            }
            val param2 = when (action) {
                TimingActionType.OPEN -> openMin
                TimingActionType.CLOSE -> 0x00
                TimingActionType.OPEN_AND_CLOSE -> openMin
            }
            val param3 = when (action) {
                TimingActionType.OPEN -> 0x00
                TimingActionType.CLOSE -> closeHour
                TimingActionType.OPEN_AND_CLOSE -> closeHour
            }
            val param4 = when (action) {
                TimingActionType.OPEN -> 0x00
                TimingActionType.CLOSE -> closeMin
                TimingActionType.OPEN_AND_CLOSE -> closeMin
            }
           // Each value keeps only its low 8 bits, and the hex form reads the byte as unsigned. Id
           // 3, active OPEN at 7:30 with flag 0x7F encodes as "0301071e00007f".
           return byteArrayOf(
                id.toByte(),
                actionCode.toByte(),
                param1.toByte(),
                param2.toByte(),
                param3.toByte(),
                param4.toByte(),
                weekdayFlag.toByte()
            ).joinToString("") { "%02x".format(it) }
    }

    /**
     * funcType picks a per-function map keyed by action. A missing entry yields an empty event
     * list.
     */
    private fun toEvtArray(): List<Int> {
        return when (funcType) {
            TimingFunctionType.LIGHT -> lightEvtMap[action] ?: emptyList()
            TimingFunctionType.FAN -> fanEvtMap[action] ?: emptyList()
            TimingFunctionType.OUTLET -> outletEvtMap[action] ?: emptyList()
            TimingFunctionType.LEFT_KEY -> leftKeyEvtMap[action] ?: emptyList()
            TimingFunctionType.MIDDLE_KEY -> middleKeyEvtMap[action] ?: emptyList()
            TimingFunctionType.RIGHT_KEY -> rightKeyEvtMap[action] ?: emptyList()
        }
    }

    /**
     * Flag 0x1F yields [1, 2, 3, 4, 5].
     */
    private fun toWeekdayArray(): List<Int> {
        return (1..7).filter { day ->
            weekdayFlag and (1 shl (day - 1)) != 0
        }.toList()
    }

    /**
     * Open seconds come first and close seconds last, which is the order fromServerData reads. A
     * time whose hour or minute is unset is left out.
     */
    private fun toTimeSecondsArray(): List<Int> {
        val list = mutableListOf<Int>()
        when (action) {
            TimingActionType.OPEN, TimingActionType.OPEN_AND_CLOSE -> {
                val openHour = this.openHour.takeIf { it != INVALID_TIME }
                val openMin = this.openMin.takeIf { it != INVALID_TIME }
                openHour?.let { hour ->
                    openMin?.let { min ->
                        list.add(hour * 3600 + min * 60)
                    }
                }
            }

            else -> Unit
        }

        when (action) {
            TimingActionType.CLOSE, TimingActionType.OPEN_AND_CLOSE -> {
                val closeHour = this.closeHour.takeIf { it != INVALID_TIME }
                val closeMin = this.closeMin.takeIf { it != INVALID_TIME }
                closeHour?.let { hour ->
                    closeMin?.let { min ->
                        val seconds = hour * 3600 + min * 60
                        // Open 22:00 with close 06:30 sends 23400 + 86400 = 109800. When read
                        // back, normalizeTime's modulo folds this to 6:30.
                        list.add(seconds + if(isNextDay()) HOURS_PER_DAY*3600 else 0)
                    }
                }
            }
            else -> Unit
        }

        return list
    }

    // Quotes are kept backslash-escaped; all whitespace is stripped afterwards
    fun toServerJsonString(): String {
        // The list values render through toString as "[1, 2]". Stripping whitespace then removes
        // the spaces after the commas as well as the template's indentation.
        val json = """{
                \"id\": $id,
                \"active\": $active,
                \"addr\": 0,
                \"mac\": \"\",
                \"days\": ${toWeekdayArray()},
                \"time\": ${toTimeSecondsArray()},
                \"evt\": ${toEvtArray()}
                }""".let { jsonStr ->
            jsonStr.replace(Regex("\\s"), "")
        }
        // Only counts braces, so it checks balance and not JSON syntax.
        validateJson(json)
        return json
    }

    private fun validateJson(json: String) {
        val leftCount = json.count { it == '{' }
        val rightCount = json.count { it == '}' }
        require(leftCount == rightCount) { "JSON大括号不匹配" }
    }
}
