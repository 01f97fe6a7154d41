package com.meizu.smarthome.compose.biz.timing

/**
 * Events the timing list hands to TimingListViewModel.dispatchAction.
 */
sealed class TimingEvent {
    /**
     * The on/off switch of the timing with this id was flipped to active.
     */
    data class SwitchTimingEvent(val id: Long, val active: Boolean) : TimingEvent()
}
