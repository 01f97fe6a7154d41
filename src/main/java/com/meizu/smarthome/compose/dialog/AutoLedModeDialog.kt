/*
 * Shows a dialog for picking one of three auto LED modes and passes the chosen mode to the
 * listener only when the user confirms. If the dialog is closed any other way, the listener is not
 * called.
 */
package com.meizu.smarthome.compose.dialog

import android.app.Activity
import android.app.Dialog
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import com.meizu.smarthome.R
import com.meizu.smarthome.util.StringUtil
import rx.functions.Action1

object AutoLedModeDialog {

    fun show(
        context: Activity,
        initMode: Int = 2,
        listener: Action1<Int>?,
    ): Dialog {
        // A plain local shared by the confirm callback and the selection lambda. Confirm reports
        // the last tapped mode, or initMode if nothing was tapped.
        var mode = initMode
        return ComposeAlertDialog.show(
            context,
            title = StringUtil.getString(R.string.txt_auto_led_effect),
            onConfirmCallback = { listener?.call(mode) },
        ) {
            // Compose state is kept apart from mode so that taps recompose the list. remember
            // keeps the selection across recompositions of the dialog content.
            val selectedMode = remember { mutableIntStateOf(initMode) }

            AutoLedModeList(
                selectedMode = selectedMode.intValue,
                onModeSelected = {
                    selectedMode.intValue = it
                    mode = it
                },
            )
        }
    }

}
