/*
 * Supplies the left key timing heading for a lazy list item, passing its localized string to
 * TimingListTitle.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.meizu.smarthome.R

internal object LeftKeyTimingTitleLambda {
    @Composable
    fun LazyItemScope.renderLeftKeyTimingTitle() {
        // stringResource is read during composition, so the text follows the current locale.
        TimingListTitle(stringResource(R.string.txt_left_key_timing))
    }
}
