/*
 * Builds three Compose input fields for a sign-in flow: a masked password field, a phone-number
 * field with a fixed +86 prefix, and a six-digit verification-code field with a resend countdown.
 * Each composable keeps its text in its own remembered state and reports accepted edits through
 * the caller's onTextChange. The caller passes errors and flags back in as parameters. Hiding a
 * field only sets its alpha to zero and disables input, so the layout keeps its space. The code
 * field's countdown runs inside a produceState coroutine driven by VerifyCodeCountdown, which
 * lowers a TimeUnit once a second and calls onTimeout at zero.
 */
package com.meizu.smarthome.compose.ui

import android.text.TextUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.noRippleClickable
import kotlinx.coroutines.delay

/**
 * Password input with an error line and an optional forget-password link. The modifier parameter
 * is applied to the inner BasicTextField, not to the outer Column, so callers cannot size or place
 * the whole block with it.
 */
@Composable
fun PasswordTextField(
    modifier: Modifier = Modifier,
    hint:String = stringResource(id = R.string.txt_please_input_password),
    message:String = "",
    visible:Boolean = true,
    readOnly:Boolean = false,
    showMessage:Boolean = false,
    showForgetPassword:Boolean = false,
    onClickForgetPassword:(() -> Unit)? = null,
    onTextChange:(text:String)->Unit
) {
    // The field's text lives here rather than in the caller. PasswordInputFilter receives this
    // state together with onTextChange, so every edit passes through that filter before it is
    // shown.
    val password = remember { mutableStateOf("") }
    // True means the text is masked. The state is handed to PasswordTextFieldDecoration, so the
    // decoration can switch between masked and plain display.
    val visualTransformation = remember { mutableStateOf(true) }

    // Alpha 0 instead of leaving the Column out of composition keeps its height in the layout, so
    // neighbouring fields do not jump when visibility changes.
    Column(
        modifier = Modifier
            .alpha(if(visible) 1f else 0f)
    ) {
        // The text toolbar (copy / paste menu) is suppressed for the password field
        CompositionLocalProvider(LocalTextToolbar provides EmptyTextToolbar) {
            // The field is also disabled while it is invisible, so a transparent field cannot take
            // focus or keyboard input.
            BasicTextField(
                value = password.value,
                onValueChange = PasswordInputFilter(onTextChange, password),
                modifier = modifier
                    .then(
                        Modifier
                            .height(57.dp)
                            .fillMaxWidth()
                    ),
                enabled = visible && !readOnly,
                textStyle = TextStyle(
                    color = Color.Black,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                keyboardOptions = KeyboardOptions.Default.copy(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                visualTransformation = if(visualTransformation.value) PasswordVisualTransformation() else VisualTransformation.None,
                singleLine = true,
                cursorBrush = SolidColor(Color(0xFF1BD4A8)),
                decorationBox = { innerTextField ->
                    PasswordTextFieldDecoration(showMessage, message, readOnly, hint, password, onTextChange,
                        visualTransformation).decorateTextField(innerTextField)
                }
            )
        }
        // The row has a fixed 20dp height and its texts are hidden with alpha, so showing or
        // clearing the message never changes the total height.
        Row(
            Modifier
                .padding(start = 14.dp, top = 3.dp, end = 5.dp)
                .fillMaxWidth()
                .height(20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = message,
                modifier = Modifier
                    .alpha(if(message.isNotEmpty()) 1f else 0f),
                color = Color.Red,
                fontSize = 12.sp
            )
            // The link is only composed when requested. A tap while readOnly is swallowed, and a
            // null callback makes the tap a no-op.
            if(showForgetPassword){
                Text(
                    text = stringResource(R.string.txt_forget_password),
                    modifier = Modifier
                        .noRippleClickable { if (!readOnly) onClickForgetPassword?.invoke() },
                    color = Color(0xFF1368FB),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

}

/**
 * Phone-number input that accepts at most 11 digits and flags numbers that do not start with 1. A
 * caller-supplied error overrides the built-in format message. The column has a fixed height,
 * default 110dp, that holds the tip, the field and the error line.
 */
@Composable
fun PhoneTextField(
    modifier: Modifier = Modifier,
    error:String = "",
    height:Dp = 110.dp,
    hint:String = stringResource(id = R.string.txt_input_phone),
    visible:Boolean = true,
    readOnly:Boolean = false,
    showRegisterTip : Boolean = false,
    onTextChange:(text:String)->Unit
) {
    // Both values change only in onValueChange below, so invalid always describes the text
    // currently shown.
    var text:String by remember { mutableStateOf("") }
    var invalid:Boolean by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .height(height)
            .alpha(if(visible) 1f else 0f)
    ) {
        // The register tip is always laid out and only faded in, which keeps the field at the same
        // vertical offset.
        Text(
            text = stringResource(R.string.txt_register_tip),
            modifier = Modifier
                .padding(start = 12.dp,end=0.dp,bottom = 3.dp)
                .alpha(if (showRegisterTip ) 1f else 0f),
            color = Color(0x8A000000),
            fontSize = 12.sp
        )
        // Edits that fail the filter are dropped, and the previous text stays on screen. For
        // example, typing "138-" is rejected because of the dash, and a 12th digit is refused.
        BasicTextField(
            value = text ,
            onValueChange = {
                if(it.length <= 11 && ( it.isEmpty() || TextUtils.isDigitsOnly(it))) {
                    // An empty field is never flagged. "23812345678" passes the length and digit
                    // checks but sets invalid, while "13812345678" clears it.
                    invalid = !(it.isEmpty() || it.startsWith("1"))
                    text = it
                    onTextChange(text)
                }
            },
            modifier = Modifier
                .then(modifier)
                .height(57.dp)
                .fillMaxWidth(),
            enabled = visible && !readOnly,
            textStyle = TextStyle(
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            ),
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            visualTransformation = VisualTransformation.None,
            singleLine = true,
            cursorBrush = SolidColor(Color(0xFF1BD4A8)),
            decorationBox = { innerTextField ->
                val isDarkMode = isSystemInDarkTheme()
                val background:Color = Color( if(isDarkMode) 0xFF1F1F1F else 0xFFF7F7F7 )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .padding(2.dp)
                        .fillMaxWidth()
                        .background(
                            color = if (!invalid && error.isEmpty()) background else Color.Red,
                            shape = RoundedCornerShape(18)
                        )
                        .padding(1.dp)
                        .background(background, RoundedCornerShape(17))
                ) {
                    // The surrounding Row paints the outer shape red when the number is invalid or
                    // an error is set, then insets 1dp and paints the normal background over it,
                    // which leaves a 1dp red outline.
                    Spacer(modifier = Modifier.width(16.dp))
                    // The +86 prefix is decoration only. It is not part of text, so onTextChange
                    // receives just the typed digits.
                    Text(
                        text="+86", color = Color.Unspecified, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.width(17.dp))
                    VerticalDivider(
                        modifier=Modifier
                            .height(20.dp),
                        thickness=1.dp,
                        color= Color(0xFFE4E4E4)
                    )
                    Spacer(modifier = Modifier.width(15.dp))
                    Box (
                        modifier=Modifier.padding(top=7.dp,end = 7.dp,bottom = 7.dp),
                    ){
                        // The hint sits in the same Box as the inner text field and is only drawn
                        // while the text is empty, so it never overlaps typed digits.
                        if (text.isEmpty()){
                            Text(
                                hint,
                                color = Color(0xFFCCCCCC),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        innerTextField()
                    }
                }
            }
        )
        // error.ifEmpty falls back to the generic format message. The line becomes visible either
        // when the local check fails or when the caller passes an error.
        Text(
            text = error.ifEmpty { stringResource(R.string.txt_invalid_phone_format) },
            modifier = Modifier
                .padding(start = 12.dp)
                .alpha(if (invalid || error.isNotEmpty()) 1f else 0f),
            color = Color.Red,
            fontSize = 12.sp
        )
    }

}

/**
 * 输入验证码
 */
@Composable
fun VerifyCodeTextField(
    modifier: Modifier = Modifier,
    hint: String = stringResource(id = R.string.txt_input_verify_code),
    wrongCodeMessage:String = "",
    height:Dp = 100.dp,
    phoneNumber:String,
    canResend:Boolean = false,
    isCountingDown: Boolean,
    unit: TimeUnit? = TimeUnit(60),
    onClickReSend:() -> Unit,
    onTimeout:() -> Unit,
    onTextChange: (text:String)->Unit,
) {
    // Local code text. The caller only sees it through onTextChange and cannot clear it from
    // outside.
    var text:String by remember { mutableStateOf("") }

    Column(
        modifier = modifier.height(height)
    ) {

        // Masks the middle of the number: "13812345678" becomes "138****5678". substring throws if
        // phoneNumber is shorter than four characters, so callers must pass a full number.
        val phoneNumberForText = "${
            phoneNumber.substring(
                0,
                3
            )
        }****${
            phoneNumber.substring(
                phoneNumber.length - 4,
                phoneNumber.length
            )
        }"

        // Tells the user which masked number the code was sent to.
        Text(
            text = stringResource(R.string.txt_has_been_send_verify_code_to, phoneNumberForText),
            modifier = Modifier
                .padding(start = 12.dp,end=0.dp,bottom = 3.dp),
            color = Color(0x8A000000),
            fontSize = 12.sp
        )

        // Same digit filter as the phone field, capped at six characters. The field is disabled
        // while canResend is true, so no code can be typed once a resend is allowed.
        BasicTextField(
            value = text ,
            onValueChange = {

                if(it.length <= 6 && ( it.isEmpty() || TextUtils.isDigitsOnly(it))) {
                    text = it
                    onTextChange(text)
                }

            },
            modifier = Modifier
                .height(57.dp)
                .fillMaxWidth(),
            enabled = !canResend,
            textStyle = TextStyle(
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            ),
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            visualTransformation = VisualTransformation.None,
            singleLine = true,
            cursorBrush = SolidColor(Color(0xFF1BD4A8)),
            decorationBox = { innerTextField ->
                val isDarkMode = isSystemInDarkTheme()
                val background:Color = Color( if(isDarkMode) 0xFF1F1F1F else 0xFFF7F7F7 )
                Row (
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .padding(2.dp)
                        .fillMaxWidth()
                        .background(
                            color = if (wrongCodeMessage.isNotEmpty()) Color.Red else background,
                            shape = RoundedCornerShape(18)
                        )
                        .padding(1.dp)
                        .background(background, RoundedCornerShape(17))
                ){
                    Spacer(modifier = Modifier.width(10.dp))
                    Box (
                        modifier =Modifier
                            .padding(top=7.dp,end = 7.dp,bottom = 7.dp)
                            .weight(1f),
                    ){
                        // The hint shows only while nothing is typed. The Box's weight(1f) gives
                        // the input all the width that the timer or resend label leaves free.
                        if (text.isEmpty()){
                            Text(
                                hint,
                                color = Color(0xFFCCCCCC),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }

                        innerTextField()
                    }
                    // produceState is keyed on isCountingDown, so turning counting off cancels the
                    // countdown coroutine, and turning it back on restarts it from unit (60 by
                    // default).
                    if(isCountingDown){
                        val time by produceState(initialValue = unit, isCountingDown ) {
                            VerifyCodeCountdown(isCountingDown,onTimeout)
                        }
                        Text(
                            text = stringResource(R.string.txt_verify_code_timer, time.toString()),
                            color = Color(0x661BD4A8),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End
                        )
                    }else{
                        // Shown whenever no countdown is running. The caller decides whether to
                        // start counting again after onClickReSend.
                        Text(
                            text = stringResource(R.string.txt_resend),
                            modifier = Modifier
                                // Resending is ignored while the input is disabled
                                .noRippleClickable { if (!canResend) onClickReSend() },
                            color = Color(0xFF1BD4A8),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Matches the 10dp leading spacer so the label keeps the same inset from the
                    // right edge as the hint has from the left.
                    Spacer(modifier = Modifier.width(10.dp))
                }
            }
        )

        // Always laid out with a fixed slot, and shown only when wrongCodeMessage is non-empty.
        // The same condition turns the field border red.
        Text(
            text = wrongCodeMessage,
            modifier = Modifier
                .padding(start = 12.dp)
                .alpha(if(wrongCodeMessage.isNotEmpty()) 1f else 0f),
            color = Color.Red,
            fontSize = 12.sp
        )
    }

}

/**
 * 输入验证码倒计时
 */
private suspend fun ProduceStateScope<TimeUnit?>.VerifyCodeCountdown(
    isCountingDown: Boolean,
    timeout: () -> Unit
) {
    // Returns without calling timeout, so a disabled countdown never reports expiry.
    if(!isCountingDown){
        return
    }
    // A null starting value also ends the countdown silently, without calling timeout.
    var remaining = value ?: return
    // Starting from 60, the loop runs 60 times, publishes 59 down to 0 about one second apart, and
    // then falls through to timeout. If the coroutine is cancelled during delay, the loop stops
    // and timeout never runs.
    while (remaining.value > 0) {
        delay(1000)
        // Each tick writes a new TimeUnit to the produced value, so the timer Text reading time
        // recomposes with the new count.
        remaining = TimeUnit(remaining.value - 1)
        value = remaining
    }
    // Reached only after the count hits zero without cancellation, so onTimeout fires at most once
    // per countdown run.
    timeout()
}
