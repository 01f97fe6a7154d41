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

@Composable
fun LaboratoryPage(
    deviceId: String,
    model: LaboratoryViewModel = viewModel<LaboratoryViewModel>().also { it.load(deviceId) }
) {
    val deepDimingModeEnable: State<Boolean> = model.deepDimingModeEnableFlow.collectAsState()

    // Plain remember, so an open dialog is not restored after a configuration change.
    val showDialog = remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppSwitchPreference(
            titleText = stringResource(id = R.string.txt_deep_diming_mode),
            switchChecked = deepDimingModeEnable.value,
            onSwitchCheckedChange = { checked ->
                if (deepDimingModeEnable.value) {
                    model.onChangeDeepDimingModeEnable()
                } else {
                    showDialog.value = true
                }
            },
        )
    }

    AppAlertDialog(
        show = showDialog.value,
        title = stringResource(R.string.txt_enter_deep_diming_mode),
        desc = stringResource(R.string.txt_deep_diming_mode_desc),
        confirmText = stringResource(R.string.btn_ok),
        cancelText = stringResource(R.string.txt_cancel),
        false,
        onDismissClick = {
            showDialog.value = false
        },
        onConfirmClick = {
            showDialog.value = false
            model.onChangeDeepDimingModeEnable()
        },
        onCancelClick = {
            showDialog.value = false
        }
    )
}
