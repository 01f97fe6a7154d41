/*
 * Implements a (TimingFunctionType) -> Unit callback that turns the chosen timing function into
 * the command list held in list.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.runtime.MutableState

import com.meizu.smarthome.compose.viewmodel.TimingActionType
import com.meizu.smarthome.compose.viewmodel.TimingFunctionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel

import kotlin.jvm.internal.Ref

internal class TimingFunctionCmdListener3(
    private val model: TimingListViewModel,
    private val actionType: Ref.ObjectRef<TimingActionType>,
    private val list: MutableState<List<Int>>,
)
    : Function1<TimingFunctionType, Unit> {

    override fun invoke(p1: TimingFunctionType) {
        onFunctionSelected(p1)
    }

    private fun onFunctionSelected(it: TimingFunctionType) {
        // Looks up the command for the Ref's current action type and the chosen function, then
        // replaces list's value with its cmd through TimePickerState.updateIntList.
        TimePickerState.updateIntList(
            list, model.getCmd(actionType.element, it).cmd
        )
    }

}
