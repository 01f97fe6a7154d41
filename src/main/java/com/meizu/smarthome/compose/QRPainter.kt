/*
 * Builds a Compose painter showing a QR code for a string, encoding it with ZXing on the IO
 * dispatcher rather than during composition. A nullable bitmap state, reset when content changes,
 * drives the flow: the effect fills it when empty, and the write recomposes the caller so the
 * painter is rebuilt. Until then a transparent square of the requested size is painted.
 */
package com.meizu.smarthome.compose

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun rememberQrBitmapPainter(
    content: String,
    size: Dp = 200.dp,
    padding: Dp = 0.dp
): BitmapPainter {
    val density = LocalDensity.current
    // Pixel sizes follow screen density, e.g. 200.dp at density 2.0 gives a 400 px square.
    val sizePx = with(density) { size.roundToPx() }
    val paddingPx = with(density) { padding.roundToPx() }

    // Keyed on content only, so new content restarts from null and is encoded again, while a
    // change of size or padding alone keeps the old bitmap.
    val bitmap = remember(content) {
        mutableStateOf<Bitmap?>(null)
    }

    LaunchedEffect(bitmap, bitmap.value) {
        // Setting the bitmap restarts this effect through its key, and this check stops a second
        // encoding.
        if (bitmap.value != null) return@LaunchedEffect
        launch(Dispatchers.IO) {
            val qrCodeWriter = QRCodeWriter()
            val hints: MutableMap<EncodeHintType, Any> = mutableMapOf()
            hints[EncodeHintType.MARGIN] = paddingPx
            val bitMatrix = try {
                qrCodeWriter.encode(
                    content,
                    BarcodeFormat.QR_CODE,
                    sizePx,
                    sizePx,
                    hints
                )
            } catch (ex: WriterException) {
                // On failure the matrix is null, so the loop below fills a plain white square of
                // sizePx.
                null
            }
            val bmpWidth = bitMatrix?.width ?: sizePx
            val bmpHeight = bitMatrix?.height ?: sizePx
            val bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
            val intArray = IntArray(bmpWidth * bmpHeight)
            for (x in 0 until bmpWidth) {
                for (y in 0 until bmpHeight) {
                    // Row-major index: at width 400, pixel x=3, y=2 lands at 2*400+3 = 803.
                    intArray[y * bmpWidth + x] =
                        if (bitMatrix?.get(x, y) == true) Color.BLACK else Color.WHITE
                }
            }
            bmp.setPixels(intArray, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight)
            bitmap.value = bmp
        }
    }

    // The painter is rebuilt only when the bitmap changes.
    return remember(bitmap.value) {
        BitmapPainter(
            (bitmap.value
                ?: Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                    .apply { eraseColor(Color.TRANSPARENT) })
                .asImageBitmap()
        )
    }
}
