package com.meizu.smarthome.manager.device

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import rx.functions.Action1

/**
 * Resumes the suspended caller with t; a second call throws.
 */
internal class SleepAidFinishTimeResultCallback(val continuation: Continuation<Int>) :
    Action1<Int> {

    override fun call(t: Int) {
        continuation.resume(t)
    }
}
