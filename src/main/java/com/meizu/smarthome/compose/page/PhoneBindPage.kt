/*
 * Renders a two-step phone binding screen driven by the flows of PhoneBindViewModel. The page
 * first asks for a phone number. Once the model's send state turns true, it swaps in a
 * verification code field and turns the single action button from requesting a code into finishing
 * the binding. Every input and click is passed to the model, which holds the phone, code, error,
 * timer and policy state. The composable itself only keeps whether the policy dialog is open.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.LoginResult
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.ui.PhoneTextField
import com.meizu.smarthome.compose.ui.PolicyDialog
import com.meizu.smarthome.compose.ui.PolicyTip
import com.meizu.smarthome.compose.ui.VerifyCodeTextField
import com.meizu.smarthome.compose.biz.login.viewmodel.PhoneBindViewModel

@Composable
fun PhoneBindPage(result: LoginResult?, model: PhoneBindViewModel = viewModel()) {
    // Passes the incoming login result to the model; this runs on every recomposition of the page,
    // before the flows below are collected.
    model.load(result)
    val isset = model.policyAgreeFLow.collectAsState()
    val phoneNumber = model.phoneNumberFlow.collectAsState()
    val verifyCode = model.verifyCodeFlow.collectAsState()
    val isSendCode = model.sendStateFLow.collectAsState()
    val sendErrMsg = model.sendErrMsg.collectAsState()
    val verifyErrMsg = model.codeErrMsg.collectAsState()
    // Button is enabled once a full code (or phone number) is entered and no error is shown
    val enableClick = remember {
        // Recomputed only when one of the states it reads changes. For example, before a code is
        // sent, ten digits keep the button disabled and the eleventh enables it if sendErrMsg is
        // empty; after sending, six code characters are needed instead.
        derivedStateOf {
            if (isSendCode.value) {
                verifyCode.value.length >= 6 && verifyErrMsg.value.isEmpty()
            } else {
                phoneNumber.value.length >= 11 && sendErrMsg.value.isEmpty()
            }
        }
    }
    // Held with remember, so it survives recomposition but is not saved across configuration
    // changes.
    var showPolicyDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(25.dp))
        Image(
            painter = painterResource(id = R.drawable.img_welnonex_logo),
            null,
            contentScale = ContentScale.Inside,
        )
        Spacer(modifier = Modifier.height(42.dp))

        Box(
            Modifier
                .height(125.dp)
                .padding(start = 30.dp, end = 30.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The send state alone chooses which field is shown; both are placed in the same 125
            // dp high box with the same 125 dp left distance.
            if (isSendCode.value) {
                // The timer flow is collected only while this branch is composed, and the timer
                // callback ignores its argument, always reporting false to the model.
                VerifyCodeTextField(
                    phoneNumber = phoneNumber.value,
                    errMsg = verifyErrMsg.value,
                    leftDistance = 125.dp,
                    timerState = model.timerFlow.collectAsState().value,
                    onTimerChange = { model.onTimerStateChange(false) },
                    onSend = { model.onClickToSendVerifyCode(context, true) },
                    onCodeInput = { model.onVerifyCodeInput(it) }
                )
            } else {
                PhoneTextField(
                    text = sendErrMsg.value,
                    leftDistance = 125.dp,
                    onInput = { text -> model.onPhoneNumberChange(text) })
            }
        }
        // The two weighted spacers split the leftover height 0.3 to 1, so the button group sits
        // nearer the input than the bottom edge.
        Spacer(modifier = Modifier.weight(0.3f))
        Column(
            Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val btnTitle = if (isSendCode.value) {
                stringResource(id = R.string.done)
            } else {
                stringResource(id = R.string.txt_get_verify_code)
            }
            // In the code step a click finishes through onClickToModifyPhone; in the phone step a
            // code is requested only if the policy is already agreed, otherwise the dialog opens.
            LargeButton(
                margin = 15.dp,
                text = btnTitle,
                enable = enableClick.value,
                onClick = {
                    if (isSendCode.value) {
                        model.onClickToModifyPhone(context)
                    } else {
                        if (isset.value) {
                            model.onClickToSendVerifyCode(context)
                        } else {
                            showPolicyDialog = true
                        }
                    }
                }
            )
            // Shown only during the phone step, where agreeing is still needed before a code
            // request.
            PolicyTip(
                visible = !isSendCode.value,
                policyAgree = isset.value,
                onClick = { model.onClickPolicy() }
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        // Confirming closes the dialog, calls onClickPolicy and then requests the code with the
        // same call the button uses, so no second tap is needed.
        PolicyDialog(
            showPolicyDialog,
            onCancel = { showPolicyDialog = false },
            onConfirm = {
                showPolicyDialog = false
                model.onClickPolicy()
                model.onClickToSendVerifyCode(context)
            }
        )
    }
}
