package com.meizu.smarthome.compose.activity

import androidx.compose.foundation.Image
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/**
 * The pair-failed screen has no title text, like the older pair-error screen whose action bar
 * title is cleared; the message sits in the page body.
 */
@Composable
internal fun PairFailedAppBarTitle() {
    Text(text = "")
}

/**
 * The dark back arrow of the title bar, with no content description.
 */
@Composable
internal fun PairFailedBackIcon() {
    Image(painterResource(com.meizu.common.R.drawable.mz_titlebar_ic_back_dark_normal), null)
}
