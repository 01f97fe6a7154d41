/*
 * Offset callback that does nothing, for gestures whose position is ignored.
 */
package com.meizu.smarthome.compose.page

import androidx.compose.ui.geometry.Offset

internal object NoOpOffsetHandler : (Offset) -> Unit {
    override fun invoke(offset: Offset) = Unit
}
