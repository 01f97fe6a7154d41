/*
 * Negates an Int: 4 gives -4, and Int.MIN_VALUE wraps to itself.
 */
package com.meizu.smarthome.compose.page

internal object NegateIntMapper : Function1<Int, Int> {
    override fun invoke(p1: Int): Int = -p1
}
