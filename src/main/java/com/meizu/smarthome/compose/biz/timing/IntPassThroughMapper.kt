/*
 * Returns its Int argument as is, so -3 gives -3.
 */
package com.meizu.smarthome.compose.biz.timing

internal object IntPassThroughMapper : Function1<Int, Int> {
    override fun invoke(value: Int) = value
}
