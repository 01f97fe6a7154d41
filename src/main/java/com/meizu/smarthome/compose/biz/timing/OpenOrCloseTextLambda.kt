/*
 * Shows the localized open-or-close timing label as 19sp semibold text; the explicit size and
 * weight override those of the surrounding text style.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R

internal object OpenOrCloseTextLambda {
    @Composable
    fun render() {
        Text(
            stringResource(R.string.txt_timing_open_or_close),
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
