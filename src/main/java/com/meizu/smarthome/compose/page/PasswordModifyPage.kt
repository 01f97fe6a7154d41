/*
 * Renders a three-step password reset flow, driven by the integer step held in the view model.
 * Step 1 takes a phone number, step 2 takes a verification code with a resend timer, and step 3
 * takes a new password twice. Every field value, error message and the step itself are collected
 * from view model flows. Each input callback pushes text back into the model, and the page never
 * writes the step itself. One bottom button is enabled per step by simple length checks and sends
 * that step's action to the model. On step 3 the back press is intercepted to show a give-up
 * dialog, whose confirm finishes the hosting activity.
 */
package com.meizu.smarthome.compose.page

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.ui.PasswordTextField
import com.meizu.smarthome.compose.ui.PhoneTextField
import com.meizu.smarthome.compose.ui.VerifyCodeTextField
import com.meizu.smarthome.compose.viewmodel.PasswordModifyViewModel

@Composable
fun PasswordModifyPage(model: PasswordModifyViewModel = viewModel()) {
    val step = model.stateFlow.collectAsState()
    // Wrapping derivedStateOf in remember makes this flag update only when the step value changes,
    // not on every recomposition.
    val needResetPassword = remember {
        derivedStateOf { step.value == 3 }
    }
    // This is held with remember rather than rememberSaveable, so an open dialog is lost when the
    // activity is recreated.
    val confirmDialogDisplay = remember { mutableStateOf(false) }
    // While the flag is false, this handler is disabled and back presses on steps 1 and 2 go to
    // the default back handling.
    BackHandler(enabled = needResetPassword.value) {
        confirmDialogDisplay.value = true
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val phoneNumber = model.phoneNumberFlow.collectAsState()
        val verifyCode = model.verifyCodeFlow.collectAsState()
        val password1 = model.password1Flow.collectAsState()
        val password2 = model.password2Flow.collectAsState()
        val verifyCodeErrMsg = model.codeErrMsg.collectAsState()
        val phoneNumberErrMsg = model.sendErrMsg.collectAsState()
        val passwordErrMsg = model.passwordErrMsg.collectAsState()
        // Enables the button per step. On step 1, "13800000000" (11 chars, leading 1) passes and a
        // number starting with 2 fails. Step 2 needs at least 6 characters. Step 3 needs both
        // passwords to be 8 to 16 characters, so a 7-character first password disables the button.
        // Whether the two passwords match is not checked here. Any other step value yields false.
        val nextStepEnable = remember {
            derivedStateOf {
                when (step.value) {
                    1 -> {
                        phoneNumber.value.length >= 11 && phoneNumber.value.startsWith("1")
                    }

                    2 -> {
                        verifyCode.value.length >= 6
                    }

                    3 -> {
                        password1.value.length in 8..16 && (password2.value.length in 8..16)
                    }

                    else -> false
                }
            }
        }
        val currentContext = LocalContext.current
        // The label changes to done only on the final step, where the click submits the new
        // password instead of advancing.
        val buttonText = stringResource(
            id = when (step.value) {
                3 -> R.string.done

                else -> R.string.txt_next_step
            }
        )

        Text(
            text = stringResource(id = R.string.txt_reset_password),
            fontSize = 40.sp,
        )
        Spacer(modifier = Modifier.height(55.dp))
        Box(
            modifier = Modifier
                .padding(
                    start = 30.dp,
                    end = 30.dp,
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // A step value outside 1 to 3 renders no input block, leaving only the title and a
            // disabled button.
            when (step.value) {
                1 -> {
                    Column(
                        modifier = Modifier.background(Color.Transparent),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        PhoneTextField(
                            sendErrMsg = phoneNumberErrMsg.value,
                            onInputPhoneNumber = {
                                model.onPhoneNumberChange(it)
                            },
                        )
                        Spacer(modifier = Modifier.height(73.dp))
                    }
                }
                2 -> {
                    Column(
                        modifier = Modifier.background(Color.Transparent),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The timer flow is collected only while step 2 is shown, so the countdown
                        // state is not observed on other steps.
                        val timerState = model.timerFlow.collectAsState()
                        VerifyCodeTextField(
                            codeErrMsg = verifyCodeErrMsg.value,
                            phoneNumber = phoneNumber.value,
                            timerStarted = timerState.value,
                            onInputVerifyCode = {
                                model.onVerifyCodeInput(it)
                            },
                            onClickToSendVerifyCode = {
                                model.onClickToSendVerifyCode(currentContext, isManualInput = true)
                            },
                            onVerifyCimeTimerStop = {
                                model.onTimerStateChange(false)
                            },
                        )
                        Spacer(modifier = Modifier.height(73.dp))
                    }
                }
                3 -> {
                    Column(
                        modifier = Modifier
                            .background(Color.Transparent)
                            .padding(
                                top = 18.dp
                            ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The first field shows no error text; password errors from the model
                        // appear only under the confirm field below.
                        PasswordTextField(
                            onInputPassword = {
                                model.onInputPassword1(it)
                            },
                        )
                        PasswordTextField(
                            hint = stringResource(id = R.string.txt_confirm_password),
                            errMsg = passwordErrMsg.value,
                            showForgetPassword = true,
                            onInputPassword = {
                                model.onInputPassword2(it)
                            },
                        )
                    }
                }
            }
        }
        // The weights 0.45 and 3 split the leftover height, placing the button about 13% of the
        // way into the free space (0.45 / 3.45).
        Spacer(modifier = Modifier.weight(0.45f))
        LargeButton(
            text = buttonText,
            enabled = nextStepEnable.value,
            onClick = {
                when (step.value) {
                    1 -> {
                        model.onClickToSendVerifyCode(currentContext, isManualInput = false)
                    }

                    2 -> {
                        model.onCheckVerifyCode()
                    }

                    3 -> {
                        model.onClickToResetPassword(currentContext)
                    }
                }
            },
        )
        Spacer(modifier = Modifier.weight(3f))
    }
    // The dialog sits outside the Column and is always composed; only the visible flag decides
    // whether it shows.
    ConfirmDialog(
        visible = confirmDialogDisplay.value,
        onDismiss = {
            confirmDialogDisplay.value = false
        }
    )
}

@Composable
private fun ConfirmDialog(
    visible: Boolean,
    onDismiss: () -> Unit
) {
    val currentContext = LocalContext.current
    AppAlertDialog(
        visible = visible,
        title = stringResource(id = R.string.txt_give_up_resetting_password),
        confirmText = stringResource(id = R.string.txt_give_up),
        dismissText = stringResource(id = R.string.txt_cancel),
        onDismiss = onDismiss,
        onConfirm = {
            if (currentContext is Activity) {
                currentContext.finish()
            }
        }
    )
}
