/*
 * Renders a two-stage phone-binding screen: phone-number entry first, then verification-code
 * entry, with the stage chosen by the view model's sendState flow. Every displayed value is
 * collected from PhoneBindViewModel flows, and every user action is passed back to the view model,
 * so the page itself holds only whether the policy dialog is showing. Sending a code is allowed
 * only after policy consent, which is taken either from the policy checkbox or from the policy
 * dialog.
 */
package com.meizu.smarthome.compose.biz.login.page

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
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
import androidx.compose.runtime.collectAsState
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.LoginResult
import com.meizu.smarthome.compose.biz.login.viewmodel.PhoneBindViewModel
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.ui.PhoneTextField
import com.meizu.smarthome.compose.ui.PolicyDialog
import com.meizu.smarthome.compose.ui.PolicyTip
import com.meizu.smarthome.compose.ui.VerifyCodeTextField

@Composable
fun PhoneBindPage(result: LoginResult?, model: PhoneBindViewModel = viewModel()) {
    // This call sits in the composable body, so it runs on every recomposition, not only the first
    // time the page is shown.
    model.load(result)
    val context: Context = LocalContext.current

    val policyAgree :Boolean by model.policyAgreeFLow.collectAsState()
    val phoneNumber :String by model.phoneNumberFlow.collectAsState()
    val verifyCode :String by model.verifyCodeFlow.collectAsState()
    val sendState :Boolean by model.sendStateFLow.collectAsState()
    val sendErrMsg :String by model.sendErrMsg.collectAsState()
    val codeErrMsg :String by model.codeErrMsg.collectAsState()

    // The flow-backed values are State delegates, so derivedStateOf re-evaluates when they change.
    // For example, with sendState false, an 11-digit number and an empty sendErrMsg, the button is
    // enabled; with sendState true, a 5-character code leaves it disabled.
    val enabled: Boolean by remember { derivedStateOf { if (sendState) (verifyCode.length>=6 && codeErrMsg.isEmpty()) else (phoneNumber.length>=11 && sendErrMsg.isEmpty()) } }

    var showPolicyDialog by remember { mutableStateOf(false) }


    Column(modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {

        Spacer(modifier = Modifier.height(25.dp))

        Image(painter = painterResource(id = R.drawable.img_welnonex_logo),
            contentDescription = null,
            contentScale = ContentScale.Inside)

        Spacer(modifier = Modifier.height(42.dp))

        Box(modifier = Modifier
            .height(125.dp)
            .padding(start = 30.dp, end = 30.dp), contentAlignment = Alignment.TopStart) {
            // sendState picks the input: false shows the phone field, and true shows the code
            // field for the number already entered.
            if (sendState) {
                //验证码输入
                val timerState : Boolean by model.timerFlow.collectAsState()
                VerifyCodeTextField(
                    isCountingDown = timerState,
                    height = 125.dp,
                    phoneNumber = phoneNumber,
                    onTimeout = { model.onTimerStateChange(false) },
                    onClickReSend = { model.onClickToSendVerifyCode(context, true) },
                    wrongCodeMessage = codeErrMsg,
                    onTextChange = { model.onVerifyCodeInput(it) })
            } else {
                //手机号码输入
                PhoneTextField(error = sendErrMsg, height = 125.dp,   onTextChange = {phoneNumber -> model.onPhoneNumberChange(phoneNumber) })
            }
        }

        //留一些空间
        Spacer(Modifier.weight(0.3f))

        //绑定按钮（获取验证码）
        Column(modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {

            // The label follows the stage, showing the done text in the code stage and the
            // get-code text in the phone stage.
            val vtxt = if (sendState) stringResource(id = com.meizu.smarthome.R.string.done) else stringResource(id = com.meizu.smarthome.R.string.txt_get_verify_code)
            LargeButton(topMargin = 15.dp, text =  vtxt, enabled = enabled, onClick = {
                if (sendState) {
                    //重新修改手机号码
                    model.onClickToModifyPhone(context)
                } else {//已经选择协议，直接发送验证码
                    // A code is sent right away only when the policy is already agreed. Otherwise
                    // the dialog is raised and the send is left to its positive callback.
                    if (policyAgree) model.onClickToSendVerifyCode(context)
                    else {// 没有选择协议，先让用户选择协议，再处理接下来的发送验证码
                        // This flag is local remembered state, not view-model state, so it is lost
                        // if the page leaves composition.
                        showPolicyDialog = true
                    }
                }

            })

            //协议框
            PolicyTip(checked = policyAgree,
                visible = !sendState,
                onCheckChange = {model.onClickPolicy() } )
        }

        //填充剩余空间
        Spacer(Modifier.weight(1f))

        // On confirm, onClickPolicy runs before the send so that the consent is recorded by the
        // view model first. Dismissing only clears the local flag.
        PolicyDialog(visible = showPolicyDialog,
            onDismissRequest = { showPolicyDialog = false }, onPositiveCallback = {
                model.onClickPolicy()
                model.onClickToSendVerifyCode(context)
            })



    }


}
