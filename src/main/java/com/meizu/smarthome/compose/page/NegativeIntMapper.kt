/*
 * Returns minus its argument, so -9 becomes 9 under plain Int arithmetic.
 */
package com.meizu.smarthome.compose.page

internal object NegativeIntMapper : Function1<Int, Int> {
    override fun invoke(p1: Int): Int = -p1
}
