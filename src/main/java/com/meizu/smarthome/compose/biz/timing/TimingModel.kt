/*
 * Converts between a device function's action (open, close, open-and-close) and the command list
 * sent for it, in both directions. The six maps go forward: one per function (light, fan, outlet,
 * left, middle and right key), each keyed by the same three action types. getActionByEvt and
 * getFuncTypeByEvt go back: each compares a received command list against all eighteen TimingCmd
 * entries. Together they take a stored list apart into an action and a function.
 */
package com.meizu.smarthome.compose.biz.timing

/**
 * Each value is the cmd list of the matching TimingCmd, so a lookup such as
 * lightEvtMap[TimingActionType.CLOSE] gives the list for TimingCmd.LIGHT_CLOSE.
 */
val lightEvtMap = mapOf(
    TimingActionType.OPEN to TimingCmd.LIGHT_OPEN.cmd,
    TimingActionType.CLOSE to TimingCmd.LIGHT_CLOSE.cmd,
    TimingActionType.OPEN_AND_CLOSE to TimingCmd.LIGHT_OPEN_AND_CLOSE.cmd
)
val fanEvtMap = mapOf(
    TimingActionType.OPEN to TimingCmd.FAN_OPEN.cmd,
    TimingActionType.CLOSE to TimingCmd.FAN_CLOSE.cmd,
    TimingActionType.OPEN_AND_CLOSE to TimingCmd.FAN_OPEN_AND_CLOSE.cmd
)
val outletEvtMap = mapOf(
    TimingActionType.OPEN to TimingCmd.OUTLET_OPEN.cmd,
    TimingActionType.CLOSE to TimingCmd.OUTLET_CLOSE.cmd,
    TimingActionType.OPEN_AND_CLOSE to TimingCmd.OUTLET_OPEN_AND_CLOSE.cmd
)
val leftKeyEvtMap = mapOf(
    TimingActionType.OPEN to TimingCmd.LEFT_KEY_OPEN.cmd,
    TimingActionType.CLOSE to TimingCmd.LEFT_KEY_CLOSE.cmd,
    TimingActionType.OPEN_AND_CLOSE to TimingCmd.LEFT_KEY_OPEN_AND_CLOSE.cmd
)
val middleKeyEvtMap = mapOf(
    TimingActionType.OPEN to TimingCmd.MIDDLE_KEY_OPEN.cmd,
    TimingActionType.CLOSE to TimingCmd.MIDDLE_KEY_CLOSE.cmd,
    TimingActionType.OPEN_AND_CLOSE to TimingCmd.MIDDLE_KEY_OPEN_AND_CLOSE.cmd
)
val rightKeyEvtMap = mapOf(
    TimingActionType.OPEN to TimingCmd.RIGHT_KEY_OPEN.cmd,
    TimingActionType.CLOSE to TimingCmd.RIGHT_KEY_CLOSE.cmd,
    TimingActionType.OPEN_AND_CLOSE to TimingCmd.RIGHT_KEY_OPEN_AND_CLOSE.cmd
)

/**
 * Uses List equality, which compares elements in order, so evt must hold the same values in the
 * same order as a command's list. Checks run OPEN, then CLOSE, then OPEN_AND_CLOSE, so if two
 * TimingCmd entries shared a list, the earlier branch would win.
 */
internal fun getActionByEvt(evt: List<Int>): TimingActionType {
    // An empty or unknown list falls through to OPEN_AND_CLOSE, the same result as a real
    // open-and-close command, so the return value alone does not show whether evt matched.
    return when {
        ((evt == TimingCmd.LIGHT_OPEN.cmd)
                || (evt == TimingCmd.OUTLET_OPEN.cmd)
                || (evt == TimingCmd.FAN_OPEN.cmd)
                || (evt == TimingCmd.LEFT_KEY_OPEN.cmd)
                || (evt == TimingCmd.MIDDLE_KEY_OPEN.cmd)
                || (evt == TimingCmd.RIGHT_KEY_OPEN.cmd)) -> TimingActionType.OPEN
        ((evt == TimingCmd.LIGHT_CLOSE.cmd)
                || (evt == TimingCmd.OUTLET_CLOSE.cmd)
                || (evt == TimingCmd.FAN_CLOSE.cmd)
                || (evt == TimingCmd.LEFT_KEY_CLOSE.cmd)
                || (evt == TimingCmd.MIDDLE_KEY_CLOSE.cmd)
                || (evt == TimingCmd.RIGHT_KEY_CLOSE.cmd)) -> TimingActionType.CLOSE
        ((evt == TimingCmd.LIGHT_OPEN_AND_CLOSE.cmd)
                || (evt == TimingCmd.OUTLET_OPEN_AND_CLOSE.cmd)
                || (evt == TimingCmd.FAN_OPEN_AND_CLOSE.cmd)
                || (evt == TimingCmd.LEFT_KEY_OPEN_AND_CLOSE.cmd)
                || (evt == TimingCmd.MIDDLE_KEY_OPEN_AND_CLOSE.cmd)
                || (evt == TimingCmd.RIGHT_KEY_OPEN_AND_CLOSE.cmd)) -> TimingActionType.OPEN_AND_CLOSE
        else -> TimingActionType.OPEN_AND_CLOSE
    }
}

/**
 * Finds which function a command list belongs to, checking light, outlet, fan, then left, middle
 * and right keys. For example, evt equal to TimingCmd.FAN_CLOSE.cmd gives FAN here and CLOSE from
 * getActionByEvt, and fanEvtMap[CLOSE] returns that same list.
 */
internal fun getFuncTypeByEvt(evt: List<Int>): TimingFunctionType {
    // An unmatched list yields LIGHT, the same as a real light command.
    return when {
        ((evt == TimingCmd.LIGHT_OPEN.cmd)
                || (evt == TimingCmd.LIGHT_CLOSE.cmd)
                || (evt == TimingCmd.LIGHT_OPEN_AND_CLOSE.cmd)) -> TimingFunctionType.LIGHT
        ((evt == TimingCmd.OUTLET_OPEN.cmd)
                || (evt == TimingCmd.OUTLET_CLOSE.cmd)
                || (evt == TimingCmd.OUTLET_OPEN_AND_CLOSE.cmd)) -> TimingFunctionType.OUTLET
        ((evt == TimingCmd.FAN_OPEN.cmd)
                || (evt == TimingCmd.FAN_CLOSE.cmd)
                || (evt == TimingCmd.FAN_OPEN_AND_CLOSE.cmd)) -> TimingFunctionType.FAN
        ((evt == TimingCmd.LEFT_KEY_OPEN.cmd)
                || (evt == TimingCmd.LEFT_KEY_CLOSE.cmd)
                || (evt == TimingCmd.LEFT_KEY_OPEN_AND_CLOSE.cmd)) -> TimingFunctionType.LEFT_KEY
        ((evt == TimingCmd.MIDDLE_KEY_OPEN.cmd)
                || (evt == TimingCmd.MIDDLE_KEY_CLOSE.cmd)
                || (evt == TimingCmd.MIDDLE_KEY_OPEN_AND_CLOSE.cmd)) -> TimingFunctionType.MIDDLE_KEY
        ((evt == TimingCmd.RIGHT_KEY_OPEN.cmd)
                || (evt == TimingCmd.RIGHT_KEY_CLOSE.cmd)
                || (evt == TimingCmd.RIGHT_KEY_OPEN_AND_CLOSE.cmd)) -> TimingFunctionType.RIGHT_KEY
        else -> TimingFunctionType.LIGHT
    }
}
