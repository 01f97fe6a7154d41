/*
 * Bridges an Rx integer callback to a coroutine by resuming the held continuation with that value.
 */
package com.meizu.smarthome.compose.biz.feature

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import rx.functions.Action1

internal class ModeResultCallback(private val continuation: Continuation<Int>) : Action1<Int> {
    override fun call(args: Int) {
        continuation.resume(args)
    }

}
