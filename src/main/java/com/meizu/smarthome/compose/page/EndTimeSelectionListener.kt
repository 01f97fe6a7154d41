/*
 * Handles a time picked for the screen-off end. It reads the current "start,end" minutes string
 * from the shared state and has onSelectedEndTime build the new pair. The result goes to the view
 * model, or a toast is shown instead.
 */
package com.meizu.smarthome.compose.page

import android.content.Context
import androidx.compose.runtime.State
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.viewmodel.ScreenDisplayViewModel
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils

internal class EndTimeSelectionListener(
    private val context: Context,
    private val model: ScreenDisplayViewModel,
    private val screenOffTime: State<String>
) : (Int, Int) -> Unit {

    override fun invoke(newHourOfDay: Int, newMinute: Int) {
        onEndTimeSelected(newHourOfDay, newMinute)
    }

    private fun onEndTimeSelected(newHourOfDay: Int, newMinute: Int) {
        val time = onSelectedEndTime(screenOffTime.value, newHourOfDay, newMinute)
        // An empty result means the picked end equals the stored start, so nothing is saved.
        if (time.isEmpty()) {
            ToastUtils.showToast(context, StringUtil.getString(R.string.txt_screen_display_toast))
        } else {
            model.onScreenOffTimeChange(time)
        }
    }
}
