/*
 * Draws the common back-arrow drawable as an image with no content description.
 */
package com.meizu.smarthome.compose

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.meizu.common.R

@Composable
internal fun BackArrowIcon() {
    Image(painterResource(R.drawable.mz_titlebar_ic_back_dark_normal), null)
}
