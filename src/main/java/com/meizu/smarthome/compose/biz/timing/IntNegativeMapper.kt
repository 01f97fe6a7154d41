/*
 * Returns the negated Int, so -4 gives 4; Int.MIN_VALUE stays unchanged.
 */
package com.meizu.smarthome.compose.biz.timing

internal object IntNegativeMapper : Function1<Int, Int> {
    override fun invoke(value: Int) = -value
}
