/*
 * Click handler that calls the optional forget-password callback only while the field is editable.
 */
package com.meizu.smarthome.compose.ui

internal class ForgetPasswordClick(
    private val readOnly: Boolean,
    private val onClickForgetPassword: (() -> Unit)?
) : () -> Unit {
    override operator fun invoke() {
        if (!readOnly) {
            onClickForgetPassword?.invoke()
        }
    }
}
