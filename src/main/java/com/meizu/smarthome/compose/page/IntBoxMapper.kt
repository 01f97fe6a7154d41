/*
 * Returns its Int argument as is; for example 3 stays 3.
 */
package com.meizu.smarthome.compose.page

internal object IntBoxMapper : Function1<Int, Int> {
    override fun invoke(p1: Int): Int = p1
}
