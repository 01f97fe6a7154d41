/*
 * Accepts text only without spaces and at most 16 characters, storing it before notifying; a
 * rejected edit such as a 17-character string leaves the previous text.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.runtime.MutableState

internal class PasswordInputFilter(
    private val onTextChange: (String) -> Unit,
    private val textState: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        if (!it.contains(" ") && it.length <= 16) {
            textState.value = it
            onTextChange(it)
        }
    }
}
