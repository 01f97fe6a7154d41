/*
 * Key function that returns null for every item it is given.
 */
package com.meizu.smarthome.compose.biz.timing

object TimingItemNoKey: Function1<Any, Any?> {
  override fun invoke(p1: Any): Nothing? = null
}
