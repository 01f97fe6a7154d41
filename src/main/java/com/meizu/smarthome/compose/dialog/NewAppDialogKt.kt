/*
 * Lays out the new-app notice as three stacked paragraphs of grey 15sp text, all drawn from one
 * string array. Vertical spacers separate the paragraphs, and some fragments are bold. The JVM
 * name is what Java code sees for this top-level function.
 */
@file:JvmName("NewAppDialogKt")

package com.meizu.smarthome.compose.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R

@Composable
internal fun NewAppTip() {
    Column(
        modifier = Modifier.padding(horizontal = 25.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(20.dp))

        // Indices 0 through 9 are read below, so the array must have at least ten entries or this
        // throws IndexOutOfBoundsException; map { it } only turns the Array into a List.
        val strArr = stringArrayResource(R.array.txt_new_app_content).map { it }
        Text(
            text = strArr[0],
            color = Color(0x6d000000),
            fontSize = 15.sp,
        )
        Spacer(Modifier.height(25.dp))
        // Entries 1 to 5 form the second paragraph: 1, a newline, bold 2, then 3, a newline, bold
        // 4, then 5, so bold fragments open its second and third lines.
        val text = buildAnnotatedString {
            append(strArr[1])
            append("\n")
            // The span repeats the Text's colour and size, so only the weight differs.
            withStyle(SpanStyle(color = Color(0x6d000000),fontSize = 15.sp,fontWeight = FontWeight.Bold)){
                append(strArr[2])
            }
            append(strArr[3])
            append("\n")
            withStyle(SpanStyle(color = Color(0x6d000000),fontSize = 15.sp,fontWeight = FontWeight.Bold)){
                append(strArr[4])
            }
            append(strArr[5])
        }
        Text(
            text = text,
            color = Color(0x6d000000),
            fontSize = 15.sp,
            )
        Spacer(Modifier.height(25.dp))
        // Entries 6 to 9 form the third paragraph: 6 on its own line, then 7 followed by bold 8
        // and plain 9.
        val text2 = buildAnnotatedString {
            append(strArr[6])
            append("\n")
            append(strArr[7])
            withStyle(SpanStyle(color = Color(0x6d000000),fontSize = 15.sp,fontWeight = FontWeight.Bold)){
                append(strArr[8])
            }
            append(strArr[9])
        }
        Text(
            text = text2,
            color = Color(0x6d000000),
            fontSize = 15.sp,
        )

    }
}
