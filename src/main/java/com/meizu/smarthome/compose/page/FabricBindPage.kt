/*
 * Shows a scrollable page with a HomeKit pairing QR code and setup code, a tip naming the Wi‑Fi
 * SSID, and reset rows for Apple Home and Mi Home. FabricBindPage reads five StateFlows from
 * FabricBindViewModel through collectAsState, so each new value recomposes the parts that read it.
 * User actions go back to the view model: the copy icon passes the Android Context to
 * onClickToCopyHomekitCode, and each reset row calls its own reset method. ResetItem places a
 * title beside a ResetButton, and both use noRippleClickable to get taps without a ripple.
 */
package com.meizu.smarthome.compose.page

import android.annotation.SuppressLint
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.rememberQrBitmapPainter
import com.meizu.smarthome.compose.viewmodel.FabricBindViewModel

@Composable
fun FabricBindPage(deviceId: String, model: FabricBindViewModel = viewModel()) {
    // load is called directly in the composable body, so it runs on the first composition and
    // again on every recomposition of this function.
    model.load(deviceId)
    // collectAsState reads each flow's current value at once, and later emissions trigger
    // recomposition; the delegated vals always hold the latest value.
    val payloadCode by model.payloadCodeFlow.collectAsState()
    val scode by model.scodeFlow.collectAsState()
    val wifiSsid by model.wifiSsidFlow.collectAsState()
    val miHome by model.miHomeStateFlow.collectAsState()
    val appleHome by model.appleHomeStateFlow.collectAsState()

    val context = LocalContext.current

    // verticalScroll is applied after padding, so the 25 dp side insets stay fixed while the
    // content scrolls inside them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 25.dp, end = 25.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = stringResource(R.string.txt_homekit_copy_tip),
            color = Color(0x8A000000),
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.height(10.dp))
        // The tip string takes the SSID as a format argument, so the text updates whenever
        // wifiSsidFlow emits a new name.
        Text(
            text = stringResource(R.string.txt_wifi_connection_tip, wifiSsid),
            color = Color(0x8A000000),
            fontSize = 13.sp
        )

        //qrcode
        Box(
            modifier = Modifier
                .padding(top = 15.dp, bottom = 30.dp)
                .border(3.dp, Color.Black, RoundedCornerShape(20.dp))
                .fillMaxWidth()
                .height(346.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // SpaceEvenly spreads the title, the QR area and the code row across the fixed 346 dp
            // height of the bordered box.
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "HomeKit", fontSize = 40.sp, fontFamily = FontFamily.SansSerif
                )
                // An empty payload shows a 172 dp Spacer instead of a QR image, so the layout
                // keeps the same size before the code arrives and does not jump.
                if (payloadCode.isEmpty()) {
                    Spacer(modifier = Modifier.size(172.dp))
                } else {
                    // FillBounds stretches the QR painter to exactly 172 by 172 dp, whatever size
                    // the painter reports.
                    Image(
                        painter = rememberQrBitmapPainter(payloadCode),
                        contentDescription = "",
                        modifier = Modifier.size(172.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                }
                Row(
                    modifier = Modifier.padding(start = 20.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // scode is shown as plain text next to the copy icon; tapping the icon copies
                    // the code through the view model.
                    Text(
                        text = scode,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.SansSerif
                    )

                    // The 18 dp copy icon is the only tap target in this row; the context captured
                    // above is passed along so the view model can reach system services.
                    Image(
                        painter = painterResource(id = R.drawable.ic_copy3),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .size(18.dp)
                            .noRippleClickable(onClick = {
                                model.onClickToCopyHomekitCode(context)
                            })
                    )
                }
            }
        }
        Text(
            text = stringResource(R.string.txt_fabric_reset_tip),
            color = Color(0x8A000000),
            fontSize = 13.sp
        )

        // Each reset row is shown only while its matching state flow is true, so a device bound to
        // neither ecosystem shows only the reset tip.
        if (appleHome) {
            ResetItem(
                title = "Apple Home", onClick = {
                    model.onClickToResetAppleHome()
                })
        }
        if (miHome) {
            ResetItem(
                title = stringResource(id = R.string.txt_mi_home), onClick = {
                    model.onClickToResetMiHome()
                })
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

/**
 * A 54 by 25 dp pill with the localized reset label centered on it; the whole pill is the tap area
 * and gives no ripple.
 */
@Composable
private fun ResetButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .height(25.dp)
            .width(54.dp)
            .clip(RoundedCornerShape(19.dp))
            .background(Color(0xFF1BD4A8))
            .noRippleClickable(onClick = onClick)
    ) {
        Text(
            text = stringResource(id = R.string.txt_reset),
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.SansSerif
        )
    }
}

/**
 * A 60 dp light-gray card with rounded corners. SpaceBetween pushes the title to the left edge and
 * the button to the right edge inside the 20 dp padding.
 */
@Composable
private fun ResetItem(title: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFFAFAFA))
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, end = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title, color = Color(0xE6000000), fontSize = 15.sp
            )
            ResetButton(onClick = onClick)
        }
    }
}

/**
 * composed builds a separate modifier for each call site, so every element that uses it gets its
 * own remembered interaction source.
 */
@SuppressLint("ModifierFactoryUnreferencedReceiver")
inline fun Modifier.noRippleClickable(crossinline onClick: () -> Unit): Modifier = composed {
    // remember keeps the same MutableInteractionSource across recompositions of this element.
    val interactionSource = remember { MutableInteractionSource() }
    // Passing indication = null turns off the visual press feedback, while clicks are still
    // delivered to onClick.
    clickable(
        interactionSource = interactionSource, indication = null
    ) {
        onClick()
    }
}
