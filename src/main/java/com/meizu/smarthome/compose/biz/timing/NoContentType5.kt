/*
 * Maps every Timing to null, whatever the Timing holds.
 */
package com.meizu.smarthome.compose.biz.timing

object NoContentType5 : Function1<Timing, Nothing?> {
    override fun invoke(it: Timing) = null
}
