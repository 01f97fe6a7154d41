/*
 * Maps an Int to itself unchanged, so 7 gives 7.
 */
package com.meizu.smarthome.compose.page

internal object IntBoxIdentity : Function1<Int, Int> {
    override fun invoke(p1: Int): Int = p1
}
