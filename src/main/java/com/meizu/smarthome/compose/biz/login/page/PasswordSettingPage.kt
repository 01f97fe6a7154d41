/*
 * Builds the screen where a user sets a password after logging in, backed by
 * PasswordSettingViewModel. The page hands the login result to the model and mirrors its password,
 * progress and error flows as Compose state. It sends each keystroke and the submit tap back to
 * the model. A back press never leaves the page directly: it opens a confirmation dialog whose
 * give-up action finishes the hosting activity.
 */
package com.meizu.smarthome.compose.biz.login.page

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.LoginResult
import com.meizu.smarthome.compose.biz.login.viewmodel.PasswordSettingViewModel
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.PasswordTextField
import com.meizu.smarthome.compose.ui.LargeButton

/**
 * Asks the user to confirm leaving. The caller owns whether it is visible and clears that flag
 * through onDismiss.
 */
@Composable
private fun ConfirmDialog(
    visible: Boolean,
    onDismiss: () -> Unit
) {

    val context = LocalContext.current
    AppAlertDialog(
        visible = visible,
        title = stringResource(R.string.txt_give_up_setting_password),
        message = stringResource(R.string.txt_password_setting_tip),
        navStr = stringResource(id = R.string.txt_give_up),
        posStr = stringResource(id = R.string.txt_cancel),
        onDismissRequest = onDismiss,
        onNavClick = {
            // Giving up closes the hosting activity
            if (context is Activity) {
                // Finishing is skipped when the composition's context is not an Activity.
                context.finish()
            }
        }
    )
}

@Composable
fun PasswordSettingPage(
    loginResult: LoginResult,
    model: PasswordSettingViewModel = viewModel()
) {

    model.load(loginResult)

    var confirm by remember { mutableStateOf(false) }
    // Enabled unconditionally, so the system back gesture is always consumed here and only raises
    // the dialog flag.
    BackHandler(true) {
        confirm = true
    }


    val context = LocalContext.current

    val password1 by model.password1Flow.collectAsState()
    val password2 by model.password2Flow.collectAsState()
    val loggingIn by model.loggingInFlow.collectAsState()
    val errMsg by model.errMsg.collectAsState()
    // Derived state, so the button's enabled value changes only when the combined result flips,
    // not on every keystroke.
    val canSubmit = remember {
        derivedStateOf {
            // Both lengths must fall in the inclusive range: 7 characters disables the button,
            // while 8 and 16 enable it, and 17 disables it again. The button also stays disabled
            // while a request is running. Whether the two entries match is not checked here.
            password1.length in 8..16 && password2.length in 8..16 && !loggingIn
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.txt_password_setting), fontSize = 40.sp)
        Spacer(Modifier.height(55.dp))

        Box(
            modifier = Modifier.padding(start = 30.dp, end = 30.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .background(Color.Transparent)
                    .padding(top = 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    modifier = Modifier.padding(start = 12.dp, bottom = 5.dp),
                    text = stringResource(R.string.txt_password_format_tip),
                    color = Color(0x66000000),
                    fontSize = 11.sp
                )

                // The fields get only change callbacks, so the text flows into the model, and
                // readOnly locks input while logging in.
                PasswordTextField(
                    readOnly = loggingIn,
                    onTextChange = { model.onInputPassword1(it) }
                )

                // The model's errMsg is shown under the confirmation field.
                PasswordTextField(
                    hint = stringResource(R.string.txt_confirm_password),
                    message = errMsg,
                    readOnly = loggingIn,
                    onTextChange = { model.onInputPassword2(it) }
                )

            }
        }

        // With the 3f spacer below, the leftover height splits 0.45 to 3, so the button sits about
        // 13% of the way down the free space.
        Spacer(Modifier.weight(0.45f))

        LargeButton(
            text = stringResource(R.string.done),
            enabled = canSubmit.value,
            onClick = { model.onSetPassword(context) },
        )

        Spacer(Modifier.weight(3f))
    }


    // Driven by the confirm flag that the back handler sets. Dismissing resets the flag so a later
    // back press can show the dialog again.
    ConfirmDialog(
        visible = confirm,
        onDismiss = { confirm = false }
    )

}
