/*
 * Draws a line chart of a list of values as a smooth cubic Bezier curve on a Compose Canvas,
 * optionally filled underneath, with a marked current point and a vertical guide line. BezierCurve
 * keeps the canvas size in remembered state and passes it to drawBezierCurve. drawBezierCurve
 * scales each value into canvas coordinates, chains segments through buildCurveLine, and seals the
 * fill areas along the bottom edge with closeWithBottomLine. The curve is measured for the current
 * point before any style closes it. Fills are drawn before the stroke and the current-point
 * circles so those stay on top.
 */
package com.meizu.smarthome.compose.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

@Composable
fun BezierCurve(
    modifier: Modifier,
    points: List<Float>,
    fixedMinPoint: Float? = null,
    fixedMaxPoint: Float? = null,
    curPointPercent: Float? = null,
    guideLine: Boolean = false,
    style: BezierCurveStyle,
) {
    // Starts at IntSize.Zero, so nothing is drawn until onSizeChanged stores a real size; the draw
    // lambda reads this state, so the change triggers a redraw.
    val canvasSize: MutableState<IntSize> = remember {
        mutableStateOf(IntSize.Zero)
    }

    Canvas(
        modifier.onSizeChanged {
            canvasSize.value = it
        }
    ) {
        // Needs at least two points: max() and min() throw on an empty list, and a single point
        // would make xStep divide by points.size - 1 = 0.
        if (canvasSize.value != IntSize.Zero && points.size > 1) {
            drawBezierCurve(
                size = canvasSize.value,
                points = points,
                curPointPercent = curPointPercent,
                fixedMinPoint = fixedMinPoint,
                fixedMaxPoint = fixedMaxPoint,
                guideLine = guideLine,
                style = style
            )
        }
    }
}

/**
 * Builds the open curve path and, for StrokeAndFill, a second outline whose ends are pushed out by
 * half the stroke width, then draws by style; size comes from the composable's state rather than
 * DrawScope.size.
 */
private fun DrawScope.drawBezierCurve(
    size: IntSize,
    points: List<Float>,
    curPointPercent: Float? = null,
    fixedMinPoint: Float? = null,
    fixedMaxPoint: Float? = null,
    guideLine: Boolean = false,
    style: BezierCurveStyle
) {
    val width = size.width
    val height = size.height

    // Fixed bounds override the data range, so values outside them map above the top or below the
    // bottom of the canvas.
    val maxPoint = fixedMaxPoint ?: points.max()
    val minPoint = fixedMinPoint ?: points.min()
    // When max equals min, 1 avoids a division by zero; without fixed bounds every point then maps
    // to y = height, the bottom edge.
    val diff = (maxPoint - minPoint).takeIf { it != 0f } ?: 1f

    // Example: width 300 and 4 points give xStep 100, so indices 2 and 3 land at x 200 and 300.
    val xStep = width.toFloat() / (points.size - 1)
    // Path 是一个路径，用它来表示你的Bezier Curve
    val path = Path()

    // 在X轴的起点有些偏移
    val startX = 15.dp.toPx()
    val startY = 18.dp.toPx()

    var currentPoint: Offset? = null
    var previousPoint: Offset? = null
    var termPoint: Offset? = null
    // The maximum maps to y 0 and the minimum to y height: with min 20, max 30 and height 100, a
    // value of 25 lands at y 50. Index 0 sits at x = startX, index 1 is shifted right by startY
    // and down by 3dp, and the rest follow index * xStep.
    points.forEachIndexed { index, temperature ->

        val x = when (index) {
            0 -> startX
            1 -> startY + index * xStep
            else -> index * xStep
        }

        val y = if (index == 1) {
            height - (points[index] - minPoint) / diff * height + 3.dp.toPx()
        } else {
            height - (points[index] - minPoint) / diff * height
        }

        // Null on the first pass, so index 0 only sets the start through moveTo below; each later
        // point adds one cubic segment from the point before it.
        previousPoint?.let {
            buildCurveLine(
                path = path,
                previousPoint = it,
                term = Offset(x, y)
            )
        }

        previousPoint = Offset(x, y)

        // 设置起始点
        if (index == 0) {
            path.moveTo(x, y)
        }
    }

    var closePath: Path? = null
    if (style is BezierCurveStyle.StrokeAndFill) {
        closePath = Path()
    }
    // 因为 stroke 的有宽度，在闭合底部边界的时候，需要减去半条边的高度，让底边和曲线完全闭合
    val strokeWidth = if (style is BezierCurveStyle.StrokeAndFill) style.stroke.width else 0f
    var moveToPoint = Offset(0f, 0f)
    // 构建用于填充的闭合路径
    if (style is BezierCurveStyle.StrokeAndFill) {
        // Repeats the same mapping for the fill outline, but the first point moves left and the
        // last point moves right by half the stroke width, so the fill reaches under the stroke's
        // ends. With exactly two points, the index 1 branch matches first and the last point is
        // not widened.
        points.forEachIndexed { index, temperature ->
            val y = if (index == 1) {
                height - (points[index] - minPoint) / diff * height + 3.dp.toPx()
            } else {
                height - (points[index] - minPoint) / diff * height
            }
            val x = when (index) {
                0 -> startX - strokeWidth / 2 // 第一个点的时候，需要补片段
                1 -> startY + index * xStep
                points.size - 1 -> index * xStep + strokeWidth / 2 // 最后一个点的时候，需要补片段
                else -> index * xStep
            }
            termPoint?.let {
                buildCurveLine(
                    path = closePath!!,
                    previousPoint = it,
                    term = Offset(x, y)
                )
            }
            termPoint = Offset(x, y)

            // 设置起始点
            if (index == 0) {
                closePath?.moveTo(x, y)
                moveToPoint = Offset(x, y)
            }
        }


    }

    var intersectPath: Path? = null
    if (curPointPercent != null) {
        // 计算百分比的位置，这里会画当前点的位置
        val pathMeasure = PathMeasure()
        pathMeasure.setPath(path, false)
        // Measured before the Fill style appends the bottom edges to path, so the percentage runs
        // along the curve only; 0.5 picks the point halfway along its arc length.
        val curPoint = pathMeasure.getPosition(pathMeasure.length * curPointPercent)
        currentPoint = curPoint

        // 当前点右侧的区域，下面绘制的时候与闭合路径求交集
        intersectPath = Path()
        // Covers the band from the current point's x to the right edge, widened by half the
        // stroke, over the full height.
        intersectPath.moveTo(curPoint.x, 0f)
        intersectPath.lineTo(width + strokeWidth / 2, 0f)
        intersectPath.lineTo(width + strokeWidth / 2, height.toFloat())
        intersectPath.lineTo(curPoint.x, height.toFloat())
    }

    if (guideLine) {
        // 绘制一条指引线
        val lineGradientBrush = Brush.verticalGradient(
            listOf(
                Color(0xFFFFE4CE),
                Color(0xFFFFB46B)
            )
        )
        // Drawn at x 0 with a fixed 4dp to 150dp span, independent of the canvas height.
        drawLine(lineGradientBrush,
            start = Offset(0f, 4.dp.toPx()),
            end = Offset(0f, 150.dp.toPx()),
            strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round)
        // The mark on the line sits at the current point's height, so it is drawn only when
        // curPointPercent is set.
        if (currentPoint != null) {
            drawRect(Color.White, Offset(-4.25f.dp.toPx(), currentPoint.y - 3.dp.toPx()), Size(8.5f.dp.toPx(), 6.dp.toPx()))
            drawRoundRect(Color(0xFFFF9D3D), Offset(-4.5f.dp.toPx(), currentPoint.y - 2.25f.dp.toPx()), Size(8.5f.dp.toPx(), 4.5f.dp.toPx()), CornerRadius(10f, 10f))
        }
    }

    if (style is BezierCurveStyle.Fill) {
        // For this style the curve path itself is closed along the bottom edge before it is
        // filled.
        closeWithBottomLine(
            path,
            width,
            strokeWidth,
            height,
            Offset(startX, height - (points[0] - minPoint) / diff * height),
        )
        // 填充绘制
        drawPath(
            // 绘制path
            path = path,
            // 填充颜色
            brush = style.brush,
            // 是否需要填充
            style = Fill
        )
    } else if (style is BezierCurveStyle.CurveStroke) {
        // 如果绘制曲线
        drawPath(
            // 绘制path
            path = path,
            // 填充颜色
            brush = style.brush,
            // 是否需要填充
            style = style.stroke
        )
    } else if (style is BezierCurveStyle.StrokeAndFill) {

        if (closePath != null) {
            closeWithBottomLine(
                closePath,
                width,
                strokeWidth,
                height,
                moveToPoint
            )
            // 填充闭合路径
            drawPath(
                // 绘制path
                path = closePath,
                // 填充颜色
                brush = style.fillBrush,
                // 是否需要填充
                style = Fill
            )

            val realFillPath = Path()
            // The intersection is only made when curPointPercent is set. It is filled again over
            // the full fill, so with a translucent
            // fillBrush the area right of the current point looks denser.
            if (intersectPath != null) {
                realFillPath.op(closePath, intersectPath, PathOperation.Intersect)
            }
            // When intersectPath is null, realFillPath stays empty and this draw adds nothing.
            drawPath(
                // 绘制path
                path = realFillPath,
                // 填充颜色
                brush = style.fillBrush,
                // 是否需要填充
                style = Fill
            )
        }
        // Drawn after both fills so the stroke covers their upper edge.
        drawPath(
            // 绘制path
            path = path,
            // 填充颜色
            brush = style.strokeBrush,
            // 是否需要填充
            style = style.stroke
        )
    }

    // 绘制当前点
    if (currentPoint != null) {
        // Drawn last so the current point sits above the curve and the guide mark; the translucent
        // 12.5dp halo surrounds the 7.5dp solid dot.
        drawCircle(Color(0x66FFB46B), 12.5f.dp.toPx(), currentPoint)
        drawCircle(Color(0xFFFF9D3D), 7.5f.dp.toPx(), currentPoint)
    }
}


/**
 * @param previousPoint 上一个点，即Path中的起始点
 * @param term 终止点
 * 通过当前点和目标点，绘制贝塞尔曲线
 */
private fun buildCurveLine(path: Path, previousPoint: Offset, term: Offset) {
    // Both control points share the midpoint x, so each segment leaves and arrives horizontally:
    // from (0,100) to (100,50) the controls are (50,100) and (50,50).
    path.cubicTo(
        // x1,y1为控制点的坐标值,这里控制点在上一个点的x轴的水平线上,
        previousPoint.x + (term.x - previousPoint.x) / 2, previousPoint.y,
        // x2,y2为控制点坐标
        previousPoint.x + (term.x - previousPoint.x) / 2, term.y,
        // x3,y3,x,y为结束点的x,y坐标
        term.x, term.y
    )
}

/**
 * Adds the right edge at width plus half the stroke, the bottom edge, and a line back up to the
 * start point. The path is not explicitly closed, but a Fill draw treats it as closed. A null path
 * makes this a no-op.
 */
private fun closeWithBottomLine(
    closePath: Path?, // 外部传进来的 closePath
    width: Int,
    strokeWidth: Float,
    height: Int,
    moveToPoint: Offset
) {
    // 然后通过底部封闭这个Path
    closePath?.lineTo(width + strokeWidth / 2, height.toFloat())
    closePath?.lineTo(moveToPoint.x, height.toFloat())
    closePath?.lineTo(moveToPoint.x, moveToPoint.y)
}
