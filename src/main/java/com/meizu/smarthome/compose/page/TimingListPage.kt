/*
 * Supplies small Compose pieces for a timing page: a round day toggle, a delete confirmation built
 * on AppAlertDialog with localized delete and cancel labels, and a wrapper that swaps LocalDensity
 * so its content sizes against the device's pixel width rather than the system density.
 */
package com.meizu.smarthome.compose.page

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
import com.meizu.smarthome.compose.ui.AppAlertDialog

@Composable
private fun DayText(text: String, checked: Boolean, onClick: (checked: Boolean) -> Unit) {
  // Checked days get white text on a filled teal circle; unchecked days show translucent black
  // text with no fill.
  val txtClr = if (checked) Color.White else Color(0x6D000000)
  val bkgClr = if (checked) Color(0xFF1BD4A8) else Color.Transparent
  Box(
    modifier = Modifier
      .size(34.dp)
      .clip(CircleShape)
      .background(bkgClr)
      .noRippleClickable { onClick(checked) },
    contentAlignment = Alignment.TopStart,
  ) {
    Text(
      text = text,
      color = txtClr,
      fontSize = 15.sp,
      modifier = Modifier.align(Alignment.Center),
    )
  }
}

@Composable
fun DeleteConfirmDialog(visible: Boolean, title: String, onDismissRequest: () -> Unit, onPositiveCallback: () -> Unit) {
  AppAlertDialog(visible, title, positiveBtnTxt = stringResource(R.string.delete), negativeBtnTxt = stringResource(R.string.txt_cancel), onDismissRequest = onDismissRequest, onPositiveCallback = onPositiveCallback)
}

// Scales the density so that the screen width always spans 392 dp.
@Composable
fun DensityFixed(content: @Composable () -> Unit) {
  val fixedDensity = 392F
  val context = LocalContext.current
  val displayMetrics = context.resources.displayMetrics
  val density = displayMetrics.density
  val widthPixels = displayMetrics.widthPixels
  // A 1080-pixel-wide screen gives 1080 / 392 ≈ 2.76 pixels per dp; fontScale is left at its
  // default of 1, so sp follows the same factor.
  val currentDensity = Density(
    density = widthPixels / fixedDensity,
  )
  // Only composables inside content see the replaced density.
  CompositionLocalProvider(LocalDensity provides currentDensity, content = content)
}
