/*
 * Renders a two-step password reset screen driven by PasswordModifyViewModel, whose step flow
 * decides which fields appear and what the main button does. In step 1 a single field feeds
 * onInputCurPassword, and the button calls onClickToCheckExistedPassword. In step 2 two fields
 * feed onInputPassword1 and onInputPassword2, and the button calls onClickToResetPassword. Typed
 * text goes into the view model and comes back as collected flows, which decide whether the button
 * is enabled. During step 2 the system back press opens a confirmation dialog instead of leaving
 * the screen.
 */
package com.meizu.smarthome.compose.biz.login.page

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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.biz.login.viewmodel.PasswordModifyViewModel
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.PasswordTextField
import com.meizu.smarthome.compose.ui.LargeButton

/**
 * Shows AppAlertDialog while visible is true and sends dismissal to onDismiss; the nav button
 * finishes the host only when LocalContext is an Activity, and does nothing otherwise.
 */
@Composable
private fun ConfirmDialog(visible: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AppAlertDialog(
        visible = visible,
        title = stringResource(R.string.txt_give_up_resetting_password),
        navStr = stringResource(R.string.txt_give_up),
        posStr = stringResource(R.string.txt_cancel),
        onDismissRequest = onDismiss,
        onNavClick = {
            if (context is Activity) {
                context.finish()
            }
        }
    )
}


/**
 * The default argument obtains the view model through viewModel(), so the instance is shared with
 * any other caller under the same ViewModelStoreOwner.
 */
@Composable
fun PasswordModifyPage(model: PasswordModifyViewModel = viewModel()) {
    val step by model.stateFlow.collectAsState()
    // The derivedStateOf reads the step state, so isStep2 recomputes and BackHandler toggles
    // whenever the view model moves between steps.
    val isStep2 by remember {
        derivedStateOf {
            step == 2
        }
    }
    var showBackDialog by remember {
        mutableStateOf(false)
    }
    // Back is intercepted only in step 2; in step 1 the press falls through to the default back
    // handling.
    BackHandler(enabled = isStep2) {
        showBackDialog = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val context = LocalContext.current
        val currentPassword by model.curPasswordFlow.collectAsState()
        val currentPasswordError by model.curPasswordErrMsgFlow.collectAsState()

        val password1 by model.password1Flow.collectAsState()
        val password2 by model.password2Flow.collectAsState()
        val password2Error by model.passwordErrMsgFlow.collectAsState()

        // The button is gated by length alone, 8 to 16 characters inclusive: 7 characters leaves
        // it disabled, 8 or 16 enable it, and 17 disables it again. Step 2 needs both new
        // passwords in range, and any step other than 1 or 2 keeps it disabled.
        val enabled by remember {
            derivedStateOf {
                when (step) {
                    1 -> {
                        currentPassword.length in 8..16
                    }

                    2 -> {
                        password1.length in 8..16 && password2.length in 8..16
                    }

                    else -> {
                        false
                    }
                }
            }
        }
        val nextText = if (step == 2) {
            stringResource(R.string.done)
        } else {
            stringResource(R.string.txt_next_step)
        }

        Text(
            stringResource(R.string.txt_reset_password),
            fontSize = 40.sp,
        )

        Spacer(modifier = Modifier.height(55.dp))

        Box(
            modifier = Modifier
                .padding(start = 30.dp, end = 30.dp)
                .height(180.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // A step value other than 1 or 2 leaves this fixed-height box empty.
            when (step) {
                1 -> {
                    Column(
                        modifier = Modifier
                            .background(Color.Transparent)
                            .padding(
                                top = 18.dp
                            ),
                        horizontalAlignment = Alignment.Start
                    ) {
                        PasswordTextField(
                            hint = stringResource(R.string.txt_enter_password),
                            message = currentPasswordError,
                            showMessage = currentPasswordError.isNotEmpty(),
                            onTextChange = {
                                model.onInputCurPassword(it)
                            }
                        )
                    }
                }

                2 -> {
                    Column(
                        modifier = Modifier
                            .background(Color.Transparent)
                            .padding(
                                top = 18.dp
                            ),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The first new-password field takes PasswordTextField's default hint and
                        // message, so no error is shown under it.
                        PasswordTextField {
                            model.onInputPassword1(it)
                        }
                        // Unlike step 1, showMessage is always true here, so whatever
                        // passwordErrMsgFlow holds is passed through, even an empty string.
                        PasswordTextField(
                            hint = stringResource(R.string.txt_confirm_password),
                            message = password2Error,
                            showMessage = true
                        ) {
                            model.onInputPassword2(it)
                        }
                    }
                }
            }
        }

        // The two weights split the leftover height 0.45 to 3, which puts about 13% above the
        // button and 87% below it.
        Spacer(modifier = Modifier.weight(0.45f))
        LargeButton(
            enabled = enabled,
            text = nextText
        ) {
            // A click in any other step does nothing; the reset call receives the composition's
            // context.
            when (step) {
                1 -> {
                    model.onClickToCheckExistedPassword()
                }

                2 -> {
                    model.onClickToResetPassword(context)
                }
            }
        }
        Spacer(modifier = Modifier.weight(3f))

    }
    // The dialog sits outside the Column, and dismissing it clears showBackDialog so the next back
    // press in step 2 can show it again.
    ConfirmDialog(showBackDialog) {
        showBackDialog = false
    }
}
