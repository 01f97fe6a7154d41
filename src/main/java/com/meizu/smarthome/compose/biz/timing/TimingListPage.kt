package com.meizu.smarthome.compose.biz.timing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.page.noRippleClickable
import com.meizu.smarthome.compose.ui.AppAlertDialog

// Top-level functions of the timing list page: the day toggle chip, the delete
// confirmation dialog and the wrapper that fixes the density of its content.
@Composable
private fun DayText(
    text: String,
    checked: Boolean,
    onClick: (checked: Boolean) -> Unit
) {
    // An alpha of 0x6D is about 43% opaque black, used for unchecked days.
    val textColor = if (checked) Color.White else Color(0x6D000000)
    val bg = if (checked) Color(0xFF1BD4A8) else Color.Transparent
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(bg)
            .noRippleClickable {
                // This reports the toggled value instead of storing it, so the chip only changes
                // once the caller passes the new checked state back.
                onClick.invoke(!checked)
            },
    ) {
        Text(
            text = text,
            modifier = Modifier.align(Alignment.Center),
            color = textColor,
            fontSize = 15.sp,
        )
    }
}

@Composable
fun DeleteConfirmDialog(
    show: Boolean,
    title: String,
    onDismissRequest: () -> Unit,
    onPositiveCallback: () -> Unit
) {
    val negative = stringResource(id = R.string.delete)
    val txtCancel = stringResource(id = R.string.txt_cancel)
    // The delete label goes on the positive button, so confirming runs onPositiveCallback and
    // cancel takes the negative button.
    AppAlertDialog(
        show = show,
        title = title,
        positiveBtnText = negative,
        negativeBtnText = txtCancel,
        onDismissRequest = onDismissRequest,
        onPositiveCallback = onPositiveCallback,
    )
}

@Composable
fun DensityFixed(
    content: @Composable () -> Unit
) {
    val displayMetrics = LocalContext.current.resources.displayMetrics
    val actualWidth = displayMetrics.widthPixels
    // Scale so that the screen width always spans 392 dp
    val f = actualWidth / 392f
    // Font scale is pinned to 1, so sp text ignores the user's font-size setting and scales like
    // dp. For example, a 1080 px wide screen gives a density of 1080 / 392 ≈ 2.76 px per dp.
    val alterDensity = Density(f, 1f)
    CompositionLocalProvider(
        LocalDensity provides alterDensity
    ) {
        content.invoke()
    }
}
