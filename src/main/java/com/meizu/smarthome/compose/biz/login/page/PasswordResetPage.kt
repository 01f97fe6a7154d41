/*
 * Renders a three-step password reset flow: the step value from the view model's stateFlow chooses
 * which inputs appear (phone number, then verification code, then two password fields). Each field
 * sends its text back to the model through a change callback. The page reads the model's text,
 * error and timer flows as Compose state and enables one bottom button from them. Each press of
 * that button runs a different model action depending on the step. On step 3 the back key opens a
 * give-up dialog instead of leaving, and confirming that dialog finishes the hosting Activity.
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
import com.meizu.smarthome.compose.biz.login.viewmodel.PasswordResetViewModel
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.ui.PasswordTextField
import com.meizu.smarthome.compose.ui.PhoneTextField
import com.meizu.smarthome.compose.ui.VerifyCodeTextField

/**
 * Asks whether to abandon the reset. The negative button and outside taps go to onDismiss, which
 * the caller uses to hide the dialog again.
 */
@Composable
private fun ConfirmDialog(show: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AppAlertDialog(
        visible = show,
        title = stringResource(R.string.txt_give_up_resetting_password),
        posStr = stringResource(R.string.txt_give_up),
        navStr = stringResource(R.string.txt_cancel),
        onDismissRequest = onDismiss,
        onPosClick = {
            if (context is Activity) {
                // The positive button ends the screen only when the composition's context is
                // itself an Activity. Otherwise this handler does nothing.
                context.finish()
            }
        })
}

@Composable
fun PasswordResetPage(model: PasswordResetViewModel = viewModel()) {

    // ===================================
    // state
    // ===================================
    val step by model.stateFlow.collectAsState()
    // Wrapping the comparison in derivedStateOf means readers of isStepThree recompose only when
    // the result flips, not on every step change.
    val isStepThree by remember { derivedStateOf { step == 3 } }
    var showGiveUp by remember { mutableStateOf(false) }
    // Back is intercepted only on step 3, where it raises the give-up dialog. On steps 1 and 2 the
    // back press passes to the next handler.
    BackHandler(enabled = isStepThree) { showGiveUp = true }

    // ===================================
    // ui
    // ===================================
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // ===================================
        // inner state
        // ===================================
        val context = LocalContext.current
        val phoneNumber by model.phoneNumberFlow.collectAsState()
        val verifyCode by model.verifyCodeFlow.collectAsState()
        val password1 by model.password1Flow.collectAsState()
        val password2 by model.password2Flow.collectAsState()
        val codeErrMsg by model.codeErrMsg.collectAsState()
        val sendErrMsg by model.sendErrMsg.collectAsState()
        val passwordErrMsg by model.passwordErrMsg.collectAsState()

        // ===================================
        // function
        // ===================================
        val isNextEnabled by remember {
            // All values read here are Compose state, so the result updates whenever the step or
            // any input changes. For example, "13800000000" (11 digits, starting with 1) enables
            // step 1, while "2380000000" does not. On step 3 only lengths are tested, so a 7- or
            // 17-character password keeps the button disabled. Any step outside 1–3 disables it.
            derivedStateOf {
                when (step) {
                    1 -> phoneNumber.length >= 11 && phoneNumber.startsWith("1")
                    2 -> verifyCode.length >= 6
                    3 -> password1.length in 8..16 && password2.length in 8..16
                    else -> false
                }
            }
        }
        // The button reads "done" on the final step and "next step" before it.
        val buttonText = stringResource(
            if (step == 3) {
                R.string.done
            } else {
                R.string.txt_next_step
            }
        )

        // ===================================
        // content ui
        // ===================================
        Text(text = stringResource(R.string.txt_reset_password), fontSize = 40.sp)
        Spacer(Modifier.height(55.dp))

        Box(
            modifier = Modifier.padding(start = 30.dp, end = 30.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // A step value other than 1, 2 or 3 leaves this box empty.
            when (step) {
                1 -> {
                    Column(
                        modifier = Modifier.background(Color.Transparent),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The phone field shows errors from the send-code attempt, because the
                        // step 1 button is what triggers sending.
                        PhoneTextField(
                            error = sendErrMsg,
                            onTextChange = model::onPhoneNumberChange
                        )
                        Spacer(Modifier.height(73.dp))
                    }
                }

                2 -> {
                    Column(
                        modifier = Modifier.background(Color.Transparent),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The countdown flow is collected only while step 2 is in the composition.
                        val timer by model.timerFlow.collectAsState()
                        // Resending passes true, while the first send from the step 1 button
                        // passes false. When the countdown reports timeout, the model's timer
                        // state is set to false, which turns isCountingDown off.
                        VerifyCodeTextField(
                            wrongCodeMessage = codeErrMsg,
                            phoneNumber = phoneNumber,
                            isCountingDown = timer,
                            onClickReSend = {
                                model.onClickToSendVerifyCode(context, true)
                            },
                            onTimeout = { model.onTimerStateChange(false) },
                            onTextChange = model::onVerifyCodeInput
                        )
                        Spacer(Modifier.height(73.dp))
                    }
                }

                3 -> {
                    Column(
                        modifier = Modifier
                            .background(Color.Transparent)
                            .padding(top = 18.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The first password field shows no message. Password errors appear only
                        // under the confirmation field.
                        PasswordTextField(
                            onTextChange = model::onInputPassword1
                        )
                        PasswordTextField(
                            hint = stringResource(R.string.txt_confirm_password),
                            showMessage = true,
                            message = passwordErrMsg,
                            onTextChange = model::onInputPassword2
                        )
                    }
                }
            }
        }

        // Together with the weight-3 spacer below, this splits the leftover height 0.45 : 3. The
        // button therefore sits about 13% of the way down the free space.
        Spacer(Modifier.weight(0.45f))

        LargeButton(text = buttonText, enabled = isNextEnabled) {
            // Each step maps to one model action: send the code, check the code, or submit the new
            // password.
            when (step) {
                1 -> model.onClickToSendVerifyCode(context, false)
                2 -> model.onCheckVerifyCode()
                3 -> model.onClickToResetPassword(context)
            }
        }

        Spacer(Modifier.weight(3f))

    }

    // ===================================
    // 放弃确认弹框
    // ===================================
    ConfirmDialog(showGiveUp) { showGiveUp = false }

}
