/*
 * Supplies the fan timing heading for a lazy list item, passing its localized string to
 * TimingListTitle.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meizu.smarthome.R

internal object FanTimingTitleLambda {
    /**
     * The LazyItemScope receiver means this can only be called from inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.renderFanTimingTitle() {
        TimingListTitle(stringResource(R.string.txt_fan_timing))
    }
}
