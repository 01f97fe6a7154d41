/*
 * Renders one switch for a device's deep dimming mode, backed by LaboratoryViewModel, and asks for
 * confirmation before turning it on. The switch reads its state from the view model's flow.
 * Turning it off calls the toggle at once, while turning it on only opens a dialog whose OK button
 * performs the toggle.
 */
package com.meizu.smarthome.compose.biz.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.AppSwitchPreference

/**
 * The default view model has load(deviceId) applied whenever this function is called without an
 * explicit model.
 */
@Composable
fun LaboratoryPage(
    deviceId: String,
    model: LaboratoryViewModel = viewModel<LaboratoryViewModel>().also { it.load(deviceId) }
) {
    // Recomposes the page whenever the view model's flow emits a new value.
    val deepDimingModeEnable: State<Boolean> = model.deepDimingModeEnableFlow.collectAsState()

    // The dialog's visibility survives recomposition but, being remember rather than
    // rememberSaveable, not recreation of the activity.
    val showDialog = remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppSwitchPreference(
            title = stringResource(id = R.string.txt_deep_diming_mode),
            checked = deepDimingModeEnable.value,
            onCheckedChange = { checked ->
                if (deepDimingModeEnable.value) {
                    // The callback's checked argument is ignored; when the mode is on, a click
                    // turns it off without asking.
                    model.onChangeDeepDimingModeEnable()
                } else {
                    // The switch stays off while the dialog is shown, because checked follows the
                    // flow and not the click.
                    showDialog.value = true
                }
            },
        )
    }

    // The dialog is always composed, and its visible flag decides whether it shows; each exit path
    // clears the flag.
    AppAlertDialog(
        visible = showDialog.value,
        title = stringResource(R.string.txt_enter_deep_diming_mode),
        message = stringResource(R.string.txt_deep_diming_mode_desc),
        posStr = stringResource(R.string.btn_ok),
        navStr = stringResource(R.string.txt_cancel),
        emphasized = false,
        onDismissRequest = {
            showDialog.value = false
        },
        onPosClick = {
            showDialog.value = false
            model.onChangeDeepDimingModeEnable()
        },
        onNavClick = {
            showDialog.value = false
        }
    )
}
