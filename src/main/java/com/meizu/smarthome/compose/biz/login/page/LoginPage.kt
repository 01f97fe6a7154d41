/*
 * Builds the login screen as a function of the LoginViewModel's integer state and its other flows,
 * and sends every user action back to the model. LoginPage stacks a title or logo, the input
 * fields, the main button and the alternative-login icons, passing the same model to each child.
 * Each child collects the flows it needs and derives local flags with derivedStateOf, so a new
 * state or input value recomposes only what depends on it. The model owns all login data; the only
 * local state is whether the policy dialog is open.
 */
package com.meizu.smarthome.compose.biz.login.page

import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.biz.login.viewmodel.LoginViewModel
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.ui.PasswordTextField
import com.meizu.smarthome.compose.ui.PhoneTextField
import com.meizu.smarthome.compose.ui.PolicyDialog
import com.meizu.smarthome.compose.ui.PolicyTip
import com.meizu.smarthome.compose.ui.VerifyCodeTextField
import com.meizu.smarthome.util.StringUtil

// Login states: 1 = phone and password, 2 = phone for verify code, 3 = filling in the verify code

@Composable
private fun LoginButton(model: LoginViewModel) {
    val state by model.stateFlow.collectAsState()
    val policyAgree by model.policyAgreeFLow.collectAsState()
    val phone by model.phoneNumberFlow.collectAsState()
    val verifyCode by model.verifyCodeFlow.collectAsState()
    val password by model.passwordFlow.collectAsState()
    val loggingIn by model.loggingInFlow.collectAsState()
    // In state 2 the button sends a verify code; in states 1 and 3 it logs in.
    val sendCodeMode by remember { derivedStateOf { state == 2 } }
    // The policy tip is hidden only while the verify code is being entered.
    val showPolicyTip by remember { derivedStateOf { state != 3 } }
    val enabled by remember {
        derivedStateOf {
            when (state) {
                1 -> {
                    // A phone value must have at least 11 characters and start with "1", and the
                    // password at least 8. For example, "13800000000" with "abcdefgh" enables the
                    // button, but "23800000000" does not. Any value is disabled while loggingIn is
                    // true.
                    phone.length >= 11 && phone.startsWith("1") && password.length >= 8 && !loggingIn
                }

                2 -> {
                    phone.length >= 11 && phone.startsWith("1") && !loggingIn
                }

                3 -> {
                    // In state 3 only the code length counts, so "123456" enables the button and
                    // "12345" does not.
                    verifyCode.length >= 6 && !loggingIn
                }

                else -> false
            }
        }
    }
    val buttonText by remember {
        derivedStateOf {
            // The logging-in label wins over the mode, so the button reads as logging in even in
            // state 2 until loggingIn goes false.
            if (loggingIn) StringUtil.getString(R.string.txt_logging)
            else if (sendCodeMode) StringUtil.getString(R.string.txt_get_verify_code)
            else StringUtil.getString(R.string.txt_login)
        }
    }
    // Local UI state, not kept in the model; it opens the policy dialog when the user taps without
    // having agreed.
    var showPolicyDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        LargeButton(
            topMargin = 15.dp,
            text = buttonText,
            enabled = enabled,
            onClick = {
                if (policyAgree) {
                    // The click is routed by mode. In state 3, sendCodeMode is false, so the code
                    // entry is submitted through onClickToLogin.
                    if (sendCodeMode) {
                        model.onClickToSendVerifyCode(context)
                    } else {
                        model.onClickToLogin(context)
                    }
                } else {
                    // Nothing is sent to the model yet; the action resumes only if the dialog's
                    // positive callback runs.
                    showPolicyDialog = true
                }
            }
        )
        // The second argument is true only when no login is in progress and the tip is shown. A
        // tap calls onClickPolicy, the same handler the dialog uses.
        PolicyTip(showPolicyTip, !loggingIn && showPolicyTip, policyAgree) { model.onClickPolicy() }
    }
    // The positive callback calls onClickPolicy first and then repeats the action the button would
    // have taken. This lets one confirmation both accept the policy and continue.
    PolicyDialog(
        visible = showPolicyDialog,
        onDismissRequest = { showPolicyDialog = false },
        onPositiveCallback = {
            model.onClickPolicy()
            if (sendCodeMode) {
                model.onClickToSendVerifyCode(context)
            } else {
                model.onClickToLogin(context)
            }
        }
    )
}

/**
 * Draws a round, tappable icon with a caption below it. The icon is drawn at size (28.dp by
 * default) inside a fixed 43.dp circle, so smaller sizes leave more margin.
 */
@Composable
private fun LoginIcon(
    text: String,
    @DrawableRes iconRes: Int,
    size: Dp = 28.dp,
    onClick: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .padding(bottom = 5.dp)
                .size(43.dp)
                .clip(CircleShape)
                .background(
                    if (isSystemInDarkTheme()) {
                        // The circle background follows the system dark theme, not the app theme.
                        Color(0xFF1C1C1C)
                    } else {
                        Color(0xFFF5F5F5)
                    }
                )
                .composed {
                    // Wrapped in composed so that remember can keep one interaction source per
                    // element. With indication set to null, no press ripple is drawn on the
                    // circle.
                    clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onClick() }
                },
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                modifier = Modifier
                    .size(size)
                    .align(Alignment.Center),
                painter = painterResource(iconRes),
                contentDescription = null,
                contentScale = ContentScale.Inside
            )
        }
        // The caption color is fixed and does not change with the dark theme.
        Text(
            text = text,
            color = Color(0x8A000000),
            fontSize = 10.sp
        )
    }
}

@Composable
private fun LoginOption(model: LoginViewModel) {
    val state by model.stateFlow.collectAsState()
    // Only state 1 offers register and code login; states 2 and 3 both show the password-login
    // icon instead.
    val isPasswordLogin by remember { derivedStateOf { state == 1 } }
    val loggingIn by model.loggingInFlow.collectAsState()
    val context = LocalContext.current
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(start = 10.dp, end = 10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // Every icon click below checks loggingIn itself, because LoginIcon has no enabled
            // flag and stays clickable during a login.
            if (isPasswordLogin) {
                LoginIcon(
                    text = stringResource(R.string.txt_register),
                    iconRes = R.drawable.ic_login_register,
                    size = 22.dp,
                    onClick = {
                        if (!loggingIn) {
                            model.onClickRegister()
                        }
                    }
                )
                LoginIcon(
                    text = stringResource(R.string.txt_login_by_code),
                    iconRes = R.drawable.ic_login_code,
                    onClick = {
                        if (!loggingIn) {
                            model.onClickVerityCodeLogin()
                        }
                    }
                )
            } else {
                LoginIcon(
                    text = stringResource(R.string.txt_login_by_password),
                    iconRes = R.drawable.ic_login_password,
                    size = 20.dp,
                    onClick = {
                        if (!loggingIn) {
                            model.onClickPasswordLogin()
                        }
                    }
                )
            }
            // The Flyme login icon appears in every state.
            LoginIcon(
                text = stringResource(R.string.txt_flyme_login),
                iconRes = R.drawable.ic_login_flyme,
                onClick = {
                    if (!loggingIn) {
                        model.onClickFlymeLogin(context)
                    }
                }
            )
        }
    }
}

@Composable
private fun LoginTextField(model: LoginViewModel) {
    val state by model.stateFlow.collectAsState()
    val loggingIn by model.loggingInFlow.collectAsState()
    val phone by model.phoneNumberFlow.collectAsState()
    val sendErrMsg by model.sendErrMsg.collectAsState()
    val codeErrMsg by model.codeErrMsg.collectAsState()
    val passwordErrMsg by model.passwordErrMsgFlow.collectAsState()
    // All fields become read-only while a login request is in progress.
    val editable by remember { derivedStateOf { !loggingIn } }
    val context = LocalContext.current
    // A fixed height of 208.dp keeps the button below it in the same place when the state switches
    // fields.
    Column(
        modifier = Modifier
            .padding(start = 30.dp, end = 30.dp)
            .height(208.dp),
        horizontalAlignment = Alignment.Start
    ) {
        when (state) {
            1 -> {
                // Phone input goes straight to the model on each change; the field keeps no value
                // of its own here.
                PhoneTextField(
                    readOnly = !editable,
                    onTextChange = { model.onPhoneNumberChange(it) }
                )
                // Password errors come from passwordErrMsgFlow and are shown under this field.
                PasswordTextField(
                    message = passwordErrMsg,
                    readOnly = !editable,
                    showForgetPassword = true,
                    onClickForgetPassword = { model.onClickForgetPassword(context) },
                    onTextChange = { model.onInputPassword(it) }
                )
            }

            2 -> {
                // Errors from sending a code appear on the phone field in state 2.
                PhoneTextField(
                    error = sendErrMsg,
                    readOnly = !editable,
                    onTextChange = { model.onPhoneNumberChange(it) }
                )
                // The weighted spacer pushes the tip text to the bottom of the 208.dp column.
                Spacer(Modifier.weight(1f))
                val tmTip = stringResource(R.string.txt_tm_tip)
                val tmall = stringResource(R.string.txt_tmall)
                val tmTip2 = stringResource(R.string.txt_tm_tip2)
                val flymeLogin = stringResource(R.string.txt_flyme_login)
                val tmTip3 = stringResource(R.string.txt_tm_tip3)
                // Five string resources are joined in order, and the second and fourth are set in
                // bold. The same color and size are also set on the Text, so the spans differ from
                // it only in weight.
                val tipText = buildAnnotatedString {
                    withStyle(style = SpanStyle(color = Color(0x66000000), fontSize = 12.sp)) {
                        append(tmTip)
                    }
                    withStyle(
                        style = SpanStyle(
                            color = Color(0x66000000),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(tmall)
                    }
                    withStyle(style = SpanStyle(color = Color(0x66000000), fontSize = 12.sp)) {
                        append(tmTip2)
                    }
                    withStyle(
                        style = SpanStyle(
                            color = Color(0x66000000),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(flymeLogin)
                    }
                    withStyle(style = SpanStyle(color = Color(0x66000000), fontSize = 12.sp)) {
                        append(tmTip3)
                    }
                }
                Text(
                    modifier = Modifier.padding(start = 10.dp, end = 10.dp),
                    color = Color(0x66000000),
                    fontSize = 12.sp,
                    text = tipText
                )
            }

            3 -> {
                // The timer flow is collected only while state 3 is shown, so it triggers no
                // recomposition in the other states.
                val timerRunning by model.timerFlow.collectAsState()
                // The phone number is passed for display. A resend calls the same send method with
                // true as the second argument, and when the countdown ends the field reports it
                // through onTimerStateChange(false).
                VerifyCodeTextField(
                    wrongCodeMessage = codeErrMsg,
                    phoneNumber = phone,
                    canResend = !editable,
                    isCountingDown = timerRunning,
                    onClickReSend = { model.onClickToSendVerifyCode(context, true) },
                    onTimeout = { model.onTimerStateChange(false) },
                    onTextChange = { model.onVerifyCodeInput(it) }
                )
            }

            else -> {
                // Any state outside 1 to 3 shows only this fallback text.
                Text(text = "Unknown Error")
            }
        }
    }
}

@Composable
fun LoginPage(model: LoginViewModel = viewModel()) {
    val state by model.stateFlow.collectAsState()
    // Back is intercepted only in state 3 and handled by model.onBackPressed. In states 1 and 2
    // the system handles back as usual.
    val backEnabled by remember { derivedStateOf { state == 3 } }
    BackHandler(enabled = backEnabled) { model.onBackPressed() }
    // Column returns Unit, so this return gives the composable no value.
    return Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(25.dp))
        Box(
            modifier = Modifier.size(300.dp, 50.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Password login shows a text title; the other states show the logo image in the same
            // 300 by 50 box.
            if (state == 1) {
                Text(
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = 35.sp,
                    text = stringResource(R.string.txt_login_by_password),
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif
                )
            } else {
                Image(
                    modifier = Modifier.align(Alignment.Center),
                    contentScale = ContentScale.Inside,
                    painter = painterResource(R.drawable.img_welnonex_logo),
                    contentDescription = null
                )
            }
        }
        Spacer(Modifier.height(32.dp))
        Column(
            modifier = Modifier
                .padding(top = 20.dp, bottom = 10.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The order is fields, then button, then options. The weighted spacer before
            // LoginOption pins the icons to the bottom of the screen.
            LoginTextField(model)
            Spacer(Modifier.height(15.dp))
            LoginButton(model)
            Spacer(Modifier.weight(1f))
            LoginOption(model)
        }
    }
}
