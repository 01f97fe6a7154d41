package com.meizu.smarthome.compose.biz.timing

/**
 * The evt list a timing carries (schedule.evt) for each function and action. OPEN is the open
 * event alone, CLOSE the close event alone, OPEN_AND_CLOSE both, open first, so the open time sits
 * at index 0 of schedule.time as TimingTaskManager.findOpenOrCloseIndex expects.
 *
 * The light keeps the events of the older timing editor (default evt 0, 1, and 0 read as the open
 * command), so timings stay readable by both pages. The other functions use their own pair, open
 * even and close odd like the curtain's 100 and 101, so getFuncTypeByEvt can tell them apart.
 */
enum class TimingCmd(val cmd: List<Int>) {
    LIGHT_OPEN(listOf(0)),
    LIGHT_CLOSE(listOf(1)),
    LIGHT_OPEN_AND_CLOSE(listOf(0, 1)),
    OUTLET_OPEN(listOf(10)),
    OUTLET_CLOSE(listOf(11)),
    OUTLET_OPEN_AND_CLOSE(listOf(10, 11)),
    FAN_OPEN(listOf(20)),
    FAN_CLOSE(listOf(21)),
    FAN_OPEN_AND_CLOSE(listOf(20, 21)),
    LEFT_KEY_OPEN(listOf(30)),
    LEFT_KEY_CLOSE(listOf(31)),
    LEFT_KEY_OPEN_AND_CLOSE(listOf(30, 31)),
    MIDDLE_KEY_OPEN(listOf(40)),
    MIDDLE_KEY_CLOSE(listOf(41)),
    MIDDLE_KEY_OPEN_AND_CLOSE(listOf(40, 41)),
    RIGHT_KEY_OPEN(listOf(50)),
    RIGHT_KEY_CLOSE(listOf(51)),
    RIGHT_KEY_OPEN_AND_CLOSE(listOf(50, 51))
}
