/*
 * Renders the middle key timing heading inside a lazy list item by passing the localized string to
 * the shared TimingListTitle composable.
 */
package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meizu.smarthome.R

internal object MiddleKeyTimingTitleLambda {

    @Composable
    fun LazyItemScope.renderTitle() {
        TimingListTitle(stringResource(R.string.txt_middle_key_timing))
    }
}
