/*
 * Draws the dark title-bar back icon as an image with a null content description, so accessibility
 * services treat it as decorative.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

internal object BackIconLambda {

    @Composable
    fun render() {
        Image(
            painter = painterResource(id = com.meizu.common.R.drawable.mz_titlebar_ic_back_dark_normal),
            contentDescription = null
        )
    }
}
