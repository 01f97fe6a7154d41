/*
 * Always yields null, so every Timing gets the same content type.
 */
package com.meizu.smarthome.compose.biz.timing

object NoContentType9 : Function1<Timing, Nothing?> {
    override fun invoke(it: Timing) = null
}
