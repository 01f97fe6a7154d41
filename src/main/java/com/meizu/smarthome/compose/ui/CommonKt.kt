/*
 * Provides shared Compose pieces for showing policy consent text. getPolicyText builds a string
 * whose two linked phrases are colored and tagged with caller-given tags. PolicyTip and
 * PolicyDialog both build it with the tags "url1" and "url2". On a click they find which tagged
 * range holds the tapped character and open the matching policy page through PolicyLink. PolicyTip
 * pairs the text with a round checkbox; PolicyDialog puts it inside an alert dialog with agree and
 * refuse buttons.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.policy.PolicyLink
import com.meizu.smarthome.util.StringUtil

@Composable
fun dpToSp(dp: Dp):TextUnit{
    // Uses the composition's current density and font scale, so at font scale 1.5 a value of 12.dp
    // becomes 8.sp.
    return with(LocalDensity.current){
        dp.toSp()
    }
}

/**
 * 政策文本
 */
fun getPolicyText(prefix: String, agreementTag: String, privacyTag: String): AnnotatedString{
    return buildAnnotatedString {
        append(prefix)
        // The annotation covers everything appended until the matching pop(), so only the
        // agreement phrase carries this tag; the tag is also stored as the annotation value.
        pushStringAnnotation(tag = agreementTag, annotation = agreementTag)
        withStyle(style = SpanStyle(color = Color(0xFF1368FB))) {
            append(StringUtil.getString(R.string.txt_user_protocol))
        }
        // Without this pop, the joining word and the privacy phrase would also sit inside the
        // agreement range, and tapping them would count as an agreement click.
        pop()
        append(StringUtil.getString(R.string.txt_and))

        pushStringAnnotation(tag = privacyTag, annotation = privacyTag)
        withStyle(style = SpanStyle(color = Color(0xFF1368FB))) {
            append(StringUtil.getString(R.string.txt_user_privacy))
        }
        pop()
    }
}
/**
 * 政策提示
 */
@Composable
fun PolicyTip(visible:Boolean=true,enabled: Boolean=true,checked: Boolean, onCheckChange:()->Unit){
    val context = LocalContext.current
    // A zero alpha only makes the row transparent: it keeps its layout space and still receives
    // taps.
    Row(modifier = Modifier
        .padding(start = 10.dp, end = 10.dp)
        .alpha(if (visible) 1.0f else 0.0f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        // The checked state comes only from the caller, so a tap has no visible effect unless
        // onCheckChange flips checked; when disabled, taps are ignored.
        CircleCheckbox(
            size = 17.dp,
            checked = checked,
            onChecked = { if(enabled) onCheckChange() })
        val prefix = stringResource(id = R.string.txt_read_and_agree)
        // These tags must match the ones queried in onClick below.
        val annotatedText = getPolicyText(prefix,"url1","url2")
        // onClick receives the tapped character offset, and querying the range offset..offset
        // returns the annotation under it; taps on the prefix or the joining word match neither
        // tag and do nothing.
        ClickableText(
            text = annotatedText,
            style = TextStyle.Default.copy(
                color = Color(0xFF8C8C8C),
                fontSize = 12.sp
            ),
            onClick = {
                annotatedText.getStringAnnotations("url1",it,it).firstOrNull()?.let {
                    if(enabled) PolicyLink.openUp(context)
                }
                annotatedText.getStringAnnotations("url2",it,it).firstOrNull()?.let {
                    if(enabled) PolicyLink.openPp(context)
                }
            })
    }
}

/**
 * 政策对话框
 */
@Composable
fun PolicyDialog(
    visible:Boolean,
    onDismissRequest:()->Unit,
    onPositiveCallback:()->Unit,
){
    val context = LocalContext.current
    AppAlertDialog(
        visible = visible,
        title = stringResource(id = R.string.txt_policy),
        posStr = stringResource(id = R.string.txt_agree),
        navStr = stringResource(id = R.string.txt_refuse),
        onPosClick = { onPositiveCallback() },
        onDismissRequest = onDismissRequest,
        content = {
            val prefix = stringResource(id = R.string.txt_please_read_and_agree_policy)
            val annotatedText = getPolicyText(prefix,"url1","url2")
            ClickableText(
                text = annotatedText,
                style = TextStyle.Default.copy(
                    color = Color(0xFF8C8C8C),
                    fontSize = 15.sp
                ),
                modifier = Modifier.padding(end = 10.dp),
                onClick = {
                    annotatedText.getStringAnnotations("url1",it,it).firstOrNull()?.let {
                        // Unlike PolicyTip, the links in the dialog open without any enabled
                        // check.
                        PolicyLink.openUp(context)
                    }
                    annotatedText.getStringAnnotations("url2",it,it).firstOrNull()?.let {
                        PolicyLink.openPp(context)
                    }
                })
        }
    )
}
