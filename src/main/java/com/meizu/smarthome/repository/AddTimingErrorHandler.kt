/*
 * Serves as the RxJava error callback for a suspended timing add or update: it logs the throwable
 * and resumes the waiting coroutine with false.
 */
package com.meizu.smarthome.repository

import com.meizu.smarthome.util.LogUtil
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import rx.functions.Action1

// Named class for add/update timing error handling
internal class AddTimingErrorHandler(
    private val continuation: Continuation<Boolean>
) : Action1<Throwable> {
    override fun call(error: Throwable?) {
        LogUtil.e("SM_TimingRepository", "addOrUpdateTiming error: ", error)
        continuation.resume(false)
    }
}
