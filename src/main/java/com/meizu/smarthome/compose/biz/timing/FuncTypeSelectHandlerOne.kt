/*
 * Acts as the callback for choosing a timing function type: it passes the type to writeFuncType on
 * funcTypeState, then sets it on the Timing read from timingState.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.runtime.MutableState

/**
 * 功能类型选择回调：记录所选功能类型，并写回当前定时。
 */
internal class FuncTypeSelectHandlerOne(
    private val funcTypeState: MutableState<TimingFunctionType>,
    private val timingState: MutableState<Timing>,
) : (TimingFunctionType) -> Unit {
    override fun invoke(type: TimingFunctionType) {
        onFuncTypeSelected(type)
    }

    private fun onFuncTypeSelected(type: TimingFunctionType) {
        funcTypeState.writeFuncType(type)
        // The Timing from readTimingOf is changed in place, and timingState is not given a new
        // value here.
        timingState.readTimingOf().funcType = type
    }
}
