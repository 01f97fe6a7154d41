/*
 * Renders the account deletion flow as a Compose page driven by DeleteAccountViewModel.
 * DeleteAccountPage reads an integer page state from the model's stateFlow and shows either the
 * deletion summary screen or the phone verification screen. Both screens send their confirm button
 * to the same onClickToDeleteAccount handler. A confirmation dialog, held in local remembered
 * state, opens when the state is 2. Confirming it calls deleteAccountByToken, and dismissing it
 * resets the flow to STATE_INITIALIZED. The phone screen collects the timer, code, phone number
 * and error flows from the same model and writes user input back through its callbacks.
 */
package com.meizu.smarthome.compose.biz.login.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.biz.login.viewmodel.DeleteAccountViewModel
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.VerifyCodeTextField
import com.meizu.smarthome.compose.ui.LargeButton

@Composable
fun DeleteAccountPage(
    fromFlyme: Boolean,
    model: DeleteAccountViewModel = viewModel<DeleteAccountViewModel>().also { it.load(fromFlyme) }
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 50.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val ctx = LocalContext.current
        // Reading .value here subscribes the whole Column, so every state change recomposes the
        // page and reselects the screen.
        val pageState = model.stateFlow.collectAsState().value
        // remember keeps the dialog flag across recompositions but not across configuration
        // changes, since it is not saved state.
        val showDeleteAccountConfirmDialog = remember {
            mutableStateOf(false)
        }
        // 1: delete screen, 2: delete screen with confirm dialog, 3: phone verification
        when (pageState) {
            1 -> DeleteScreen(model)
            2 -> {
                DeleteScreen(model)
                // This is set once when this branch enters composition, so the dialog is raised
                // each time the state becomes 2.
                LaunchedEffect(Unit) {
                    showDeleteAccountConfirmDialog.value = true
                }
            }
            3 -> PhoneVerifyScreen(model)
        }

        // 删除账号
        AppAlertDialog(
            visible = showDeleteAccountConfirmDialog.value,
            title = stringResource(R.string.txt_delete_account_title),
            posStr = stringResource(R.string.btn_ok),
            navStr = stringResource(R.string.txt_cancel),
            onDismissRequest = {
                showDeleteAccountConfirmDialog.value = false
                // Leaving state 2 lets the next confirmed verification raise the dialog again.
                model.stateFlow.value = DeleteAccountViewModel.STATE_INITIALIZED
            },
            onPosClick = {
                // 选择"删除账号"时，走通过令牌删除账户的流程。
                model.deleteAccountByToken(ctx)
            }
        )
    }
}

@Composable
private fun DeleteScreen(model: DeleteAccountViewModel) {
    val ctx = LocalContext.current

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // header
        Text(
            text = stringResource(id = R.string.delete_account),
            fontSize = 40.sp
        )
        // The two weights split the leftover height 0.25 to 1, so about 20% of the free space goes
        // above the summary and 80% below it, which pushes the button to the bottom.
        Spacer(modifier = Modifier.weight(0.25f))
        Text(
            text = stringResource(id = R.string.txt_delete_account_summary),
            modifier = Modifier.padding(start = 25.dp, end = 25.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.weight(1f))
        LargeButton(
            text = stringResource(id = R.string.txt_delete_account_confirm)
        ) {
            // The phone screen's button calls the same handler, so which step a click performs
            // rests with the view model.
            model.onClickToDeleteAccount(ctx)
        }
    }
}

@Composable
private fun PhoneVerifyScreen(model: DeleteAccountViewModel) {
    val ctx = LocalContext.current

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This value feeds the text field's isCountingDown flag, and onTimeout turns it off again
        // through onTimerStateChange.
        val second = model.timerFlow.collectAsState()
        val code = model.verifyCodeFlow.collectAsState()
        val phone = model.phoneNumberFlow.collectAsState()
        val enable = remember {
            // derivedStateOf recomposes readers only when the result flips. For example, typing a
            // fifth digit keeps the button disabled, and the sixth digit enables it; longer input
            // stays enabled.
            derivedStateOf {
                code.value.length >= 6
            }
        }
        val codeErr = model.codeErrMsg.collectAsState()
        // header
        Text(
            text = stringResource(id = com.meizu.smarthome.R.string.txt_verify_phone),
            fontSize = 40.sp
        )
        Spacer(modifier = Modifier.height(50.dp))
        // Each keystroke goes to onVerifyCodeInput, and the typed text comes back through
        // verifyCodeFlow rather than being held in this composable.
        VerifyCodeTextField(
            modifier = Modifier.padding(start = 30.dp, end = 30.dp),
            wrongCodeMessage = codeErr.value,
            phoneNumber = phone.value,
            isCountingDown = second.value,
            onClickReSend = {
                model.onClickToSendVerifyCode(ctx, resend = true)
            },
            onTimeout = {
                model.onTimerStateChange(enable = false)
            },
            onTextChange = {
                model.onVerifyCodeInput(code = it)
            }
        )
        Spacer(modifier = Modifier.height(80.dp))
        LargeButton(
            text = stringResource(id = R.string.txt_delete_account_confirm),
            enabled = enable.value
        ) {
            model.onClickToDeleteAccount(ctx)
        }
    }
}
