/*
 * Renders the account deletion flow from the integer emitted by the view model's state flow. State
 * 1 shows an explanation screen, state 2 shows the same screen and also raises a confirmation
 * dialog whose confirm action calls deleteAccountByToken, and state 3 shows a phone verification
 * screen. Both screens route their main button to onClickToDeleteAccount. The verification screen
 * mirrors the timer, code, phone number and error flows, and enables its button only once the
 * typed code is long enough.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.AppAlertDialog
import com.meizu.smarthome.compose.ui.VerifyCodeTextField
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.viewmodel.DeleteAccountViewModel

@Composable
fun DeleteAccountPage(model: DeleteAccountViewModel = viewModel()) {
    // The page recomposes whenever stateFlow emits; any value other than 1, 2 or 3 renders no
    // screen, leaving only the dialog in the column.
    val state = model.stateFlow.collectAsState()
    // Dialog visibility is local to this page. It is set only by the state-2 effect and cleared
    // only by onDismiss.
    var showDialog by remember {
        mutableStateOf(false)
    }
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 50.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // State 2 also opens the delete confirmation dialog
        when(state.value) {
            1 -> {
                DeleteScreen(model)
            }
            2 -> {
                DeleteScreen(model)
                // Keyed on Unit, so this runs once each time the state-2 branch enters
                // composition. Dismissing while the state stays 2 does not reopen the dialog, but
                // moving to another state and back to 2 does.
                LaunchedEffect(Unit) {
                    showDialog = true
                }
            }
            3 -> {
                PhoneVerifyScreen(model)
            }
        }
        // Placed outside the when so the dialog stays in the tree across state changes, with
        // showDialog alone deciding whether it shows.
        AppAlertDialog(showDialog,
            stringResource(id = R.string.txt_delete_account_title),
            confirmText = stringResource(id = R.string.btn_ok),
            dismissText = stringResource(id = R.string.txt_cancel),
            onDismiss = { showDialog = false },
            onConfirm = { model.deleteAccountByToken(context) })
    }
}

@Composable
private fun DeleteScreen(model: DeleteAccountViewModel) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.delete_account),
            fontSize = 40.sp
        )
        // Together with the weight-1 spacer below, this splits the leftover height 1:4 between the
        // gap above the summary and the gap above the button.
        Spacer(Modifier.weight(0.25f))
        Text(
            text = stringResource(R.string.txt_delete_account_summary),
            modifier = Modifier.padding(start = 25.dp, end = 25.dp),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.weight(1f))
        LargeButton(
            text = stringResource(id = R.string.txt_delete_account_confirm),
            onClickListener = {
                model.onClickToDeleteAccount(context)
            }
        )
    }
}

@Composable
private fun PhoneVerifyScreen(model: DeleteAccountViewModel) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val timer = model.timerFlow.collectAsState()
        val verifyCode = model.verifyCodeFlow.collectAsState()
        val phoneNumber = model.phoneNumberFlow.collectAsState()
        // Recomputed only when the code changes, so "12345" keeps the button disabled while
        // "123456" or anything longer enables it.
        val canVerify = remember { derivedStateOf { verifyCode.value.length >= 6 } }
        val codeErrMsg = model.codeErrMsg.collectAsState()
        Text(
            text = stringResource(R.string.txt_verify_phone),
            fontSize = 40.sp
        )
        Spacer(modifier = Modifier.height(50.dp))
        // The send action passes true to the view model, and the end of the countdown is reported
        // as onTimerStateChange(false).
        VerifyCodeTextField(Modifier.padding(start = 30.dp, end = 30.dp),
            phoneNumber = phoneNumber.value,
            currentTime = timer.value,
            errorMsg = codeErrMsg.value,
            onClickToSendVerifyCode = { model.onClickToSendVerifyCode(context, true) },
            onVerifyCodeInput = { model.onVerifyCodeInput(it) },
            onTimerProcessEnd = { model.onTimerStateChange(false) }
        )
        Spacer(modifier = Modifier.height(80.dp))
        LargeButton(
            text = stringResource(R.string.txt_delete_account_confirm),
            enable = canVerify.value,
            onClickListener = {
                model.onClickToDeleteAccount(context)
            }
        )
    }
}
