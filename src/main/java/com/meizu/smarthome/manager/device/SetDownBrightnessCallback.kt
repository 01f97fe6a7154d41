/*
 * Resumes the waiting coroutine with the received Int; suspendCoroutine permits one resume, so a
 * second call throws.
 */
package com.meizu.smarthome.manager.device

import rx.functions.Action1
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SetDownBrightnessCallback(private val continuation: Continuation<Int>) : Action1<Int> {
    override fun call(integer: Int) {
        continuation.resume(integer)
    }
}
