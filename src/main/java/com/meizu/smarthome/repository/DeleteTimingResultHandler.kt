package com.meizu.smarthome.repository

import com.meizu.smarthome.bean.IotCommandResult
import com.meizu.smarthome.util.LogUtil
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import rx.functions.Action1

// Named class for delete timing result handling; reports the result's success flag
internal class DeleteTimingResultHandler(
    private val continuation: Continuation<Boolean>
) : Action1<IotCommandResult> {
    override fun call(result: IotCommandResult) {
        LogUtil.d(
            "SM_TimingRepository",
            "addOrUpdateTiming result: " + result.toString()
        )
        // The delete suspension resumes with result.success.
        continuation.resume(result.success)
    }
}
