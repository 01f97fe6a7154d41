/*
 * Serves as the RxJava success callback for a suspended timing add or update: it logs the command
 * result and resumes the waiting coroutine with that result's success flag.
 */
package com.meizu.smarthome.repository

import com.meizu.smarthome.bean.IotCommandResult
import com.meizu.smarthome.util.LogUtil
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import rx.functions.Action1

// Named class for add/update timing result handling
internal class AddTimingResultHandler(
    private val continuation: Continuation<Boolean>
) : Action1<IotCommandResult> {
    override fun call(result: IotCommandResult) {
        LogUtil.d(
            "SM_TimingRepository",
            "addOrUpdateTiming result: " + result.toString()
        )
        continuation.resume(result.success)
    }
}
