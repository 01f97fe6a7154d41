/*
 * Shows the important-notice dialog as a non-cancelable, non-Welnonex ComposeAlertDialog with
 * NewAppTip as its body and a relabelled confirm button.
 */
package com.meizu.smarthome.compose.dialog

import android.app.Activity
import android.app.Dialog
import com.meizu.smarthome.R
import com.meizu.smarthome.util.StringUtil

object NewAppDialog {
    /**
     * Lets Java callers use NewAppDialog.show(...) directly.
     */
    @JvmStatic
    fun show(
        context: Activity, onConfirmCallback: () -> Unit
    ): Dialog {
        return ComposeAlertDialog.show(
            context,
            StringUtil.getString(R.string.txt_important_notice),
            isWelnonexStyle = false,
            cancelable = false,
            posStr = StringUtil.getString(R.string.txt_experience_now),
            onConfirmCallback = onConfirmCallback,
        ) {
            NewAppTip()
        }
    }
}
