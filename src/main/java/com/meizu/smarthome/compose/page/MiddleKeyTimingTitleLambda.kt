/*
 * Supplies the middle key timing heading for a lazy list item, passing its localized string to
 * TimingListTitle.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meizu.smarthome.R

internal object MiddleKeyTimingTitleLambda {
    @Composable
    fun LazyItemScope.renderMiddleKeyTimingTitle() {
        // The resource lookup happens at composition, so the title uses the active locale.
        TimingListTitle(stringResource(R.string.txt_middle_key_timing))
    }
}
