/*
 * Yields null whatever it is given; its Nothing? type allows no other result.
 */
package com.meizu.smarthome.compose.page

object NullItemLambdaLight : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
