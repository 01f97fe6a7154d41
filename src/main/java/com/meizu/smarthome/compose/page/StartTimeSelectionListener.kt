/*
 * Handles a time picked for the screen-off start. It reads the current "start,end" minutes string
 * from the shared state and has onSelectedStartTime build the new pair. The result goes to the
 * view model, or a toast is shown instead.
 */
package com.meizu.smarthome.compose.page

import android.content.Context
import androidx.compose.runtime.State
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.viewmodel.ScreenDisplayViewModel
import com.meizu.smarthome.util.StringUtil
import com.meizu.smarthome.util.ToastUtils

internal class StartTimeSelectionListener(
    private val context: Context,
    private val model: ScreenDisplayViewModel,
    private val screenOffTime: State<String>
) : (Int, Int) -> Unit {

    override fun invoke(newHourOfDay: Int, newMinute: Int) {
        onStartTimeSelected(newHourOfDay, newMinute)
    }

    private fun onStartTimeSelected(newHourOfDay: Int, newMinute: Int) {
        val time = onSelectedStartTime(screenOffTime.value, newHourOfDay, newMinute)
        // An empty result means the picked start equals the stored end as stored, so nothing is
        // saved.
        if (time.isEmpty()) {
            ToastUtils.showToast(context, StringUtil.getString(R.string.txt_screen_display_toast))
        } else {
            model.onScreenOffTimeChange(time)
        }
    }
}
