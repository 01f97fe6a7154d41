/*
 * Describes how a Bezier curve is painted: filled with a brush, stroked with a brush and stroke,
 * or both with separate brushes.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke

sealed class BezierCurveStyle{
    /**
     * 填充
     */
    class Fill(val brush: Brush):BezierCurveStyle()
    /**
     * 线条
     */
    class CurveStroke(val brush: Brush,val stroke: Stroke):BezierCurveStyle()

    /**
     * 填充+线条
     */
    class StrokeAndFill(val fillBrush: Brush,val strokeBrush:Brush,val stroke: Stroke):BezierCurveStyle()
}
