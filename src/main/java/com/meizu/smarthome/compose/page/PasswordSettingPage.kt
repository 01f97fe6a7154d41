/*
 * Renders a password-setting screen that collects a password and its confirmation and sends each
 * edit to PasswordSettingViewModel. It reads back both inputs, a logging-in flag and an error
 * message as Compose state. The Done button is enabled only while both entries are 8 to 16
 * characters long and no request is running; pressing it hands the context to the view model.
 * Pressing back never leaves the page directly but opens ConfirmDialog instead.
 */
package com.meizu.smarthome.compose.page

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.ui.PasswordTextField
import com.meizu.smarthome.compose.viewmodel.PasswordSettingViewModel

/**
 * Shows the give-up prompt. The positive button finishes the screen only when LocalContext is an
 * Activity, so any other context leaves the page open, and resetting the show flag is left to the
 * caller's onDismiss.
 */
@Composable
private fun ConfirmDialog(
    show: Boolean,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    AppAlertDialog(
        showDialog = show,
        title = stringResource(R.string.txt_give_up_setting_password),
        message = stringResource(R.string.txt_password_setting_tip),
        positiveText = stringResource(R.string.txt_give_up),
        negativeText = stringResource(R.string.txt_cancel),
        onDismiss = onDismiss,
        onPositive = {
            if (context is Activity) {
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
    // This runs on every recomposition, so whatever load does is repeated each time the page
    // recomposes.
    model.load(loginResult)
    // Kept in remember, so it survives recomposition but is reset if the composition is recreated.
    var showDialog by remember { mutableStateOf(false) }

    // Always enabled, so every back press on this page is caught here, and leaving goes through
    // the dialog.
    BackHandler(enabled = true) {
        // Ask before leaving the page
        showDialog = true
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val context = LocalContext.current
        val password1 by model.password1Flow.collectAsState()
        val password2 by model.password2Flow.collectAsState()
        val loggingIn by model.loggingInFlow.collectAsState()
        val errMsg by model.errMsg.collectAsState()
        // The derived state re-evaluates whenever any of the three states it reads changes. For
        // example, a 7-character password1 gives false, 8 and 16 characters pass, and 17 fails.
        val submitEnabled by remember {
            derivedStateOf {
                password1.length in 8..16 &&
                password2.length in 8..16 &&
                !loggingIn
            }
        }

        Text(
            text = stringResource(R.string.txt_password_setting),
            fontSize = 40.sp
        )
        Spacer(Modifier.height(55.dp))

        Box(
            modifier = Modifier.padding(horizontal = 30.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .background(Color.Transparent)
                    .padding(top = 18.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.txt_password_format_tip),
                    modifier = Modifier.padding(start = 12.dp, bottom = 5.dp),
                    fontSize = 11.sp,
                    color = Color.Black.copy(alpha = 0.4f)
                )

                PasswordTextField(
                    loading = loggingIn,
                ) {
                    model.onInputPassword1(it)
                }

                // Only the confirmation field receives errMsg, so validation errors show under the
                // second entry.
                PasswordTextField(
                    tip = stringResource(R.string.txt_confirm_password),
                    errMsg = errMsg,
                    loading = loggingIn,
                    confirmPassword = true,
                ) {
                    model.onInputPassword2(it)
                }
            }
        }

        // The leftover height is split 0.45 to 3 between the two spacers, which places the button
        // about 13% of the way down the free space.
        Spacer(Modifier.weight(.45f))

        LargeButton(
            text = stringResource(R.string.done),
            enable = submitEnabled
        ) {
            model.onSetPassword(context)
        }

        Spacer(Modifier.weight(3f))
    }

    // The dialog sits outside the Column, and dismissing it clears showDialog so that the next
    // back press can reopen it.
    ConfirmDialog(showDialog) {
        showDialog = false
    }
}
