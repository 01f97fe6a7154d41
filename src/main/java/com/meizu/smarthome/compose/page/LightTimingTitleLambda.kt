/*
 * Supplies the light timing heading for a lazy list item, passing its localized string to
 * TimingListTitle.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meizu.smarthome.R

internal object LightTimingTitleLambda {
    @Composable
    fun LazyItemScope.renderLightTimingTitle() {
        TimingListTitle(stringResource(R.string.txt_light_timing))
    }
}
