/*
 * Composes BezierCurve inside a bare ComponentActivity and forces a software draw of the whole
 * window. The test therefore fails only if composing, laying out or drawing the curve throws. It
 * makes no assertion on pixels. The guide line is on and the current-point argument keeps its
 * default.
 */
package com.meizu.smarthome.compose.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import com.meizu.smarthome.AppStarter
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rhythm dialog's curve drawn with the options its signature offers. */
@RunWith(RobolectricTestRunner::class)
class BezierCurveTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = AppStarter.useClosedLocalPort()

    @After
    fun tearDown() = AppStarter.endProcess()

    /** The guide line with no current point (curPointPercent left at its default) draws. */
    @Test
    fun guideLineWithoutCurrentPointDraws() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent {
            BezierCurve(
                modifier = Modifier.size(300.dp, 152.dp),
                points = listOf(0f, 150f, 60f),
                guideLine = true,
                style = BezierCurveStyle.CurveStroke(SolidColor(Color.Red), Stroke(4f)),
            )
        }
        // Lets composition and layout settle, so the decor view has a real width and height before
        // a bitmap of that size is created; a zero size would make createBitmap throw.
        compose.waitForIdle()
        val view = controller.get().window.decorView
        // Drawing the decor view into an ARGB_8888 bitmap of its own size runs the curve's draw
        // code. The bitmap is then discarded.
        view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))
        // The activity is torn down here because tearDown holds no reference to this controller.
        controller.pause().stop().destroy()
    }
}
