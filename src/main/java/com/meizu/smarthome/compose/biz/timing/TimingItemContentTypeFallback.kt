/*
 * Same position-to-content-type mapping: it reads items[p1] and passes it to contentType.
 */
package com.meizu.smarthome.compose.biz.timing

class TimingItemContentTypeFallback(
  private val contentType: Function1<Any, Any?>,
  private val items: List<Any>,
): Function1<Int, Any?> {
  override fun invoke(p1: Int): Any? {
    return contentType(items[p1])
  }
}
