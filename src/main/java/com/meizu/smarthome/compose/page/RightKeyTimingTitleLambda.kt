/*
 * Supplies the right key timing heading for a lazy list item, passing its localized string to
 * TimingListTitle.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meizu.smarthome.R

internal object RightKeyTimingTitleLambda {
    /**
     * Callable only within composition and a LazyItemScope, that is, inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.renderRightKeyTimingTitle() {
        TimingListTitle(stringResource(R.string.txt_right_key_timing))
    }
}
