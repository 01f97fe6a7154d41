/*
 * Shows a bottom-sheet dialog that plots a day's light rhythm as a colour-temperature curve and
 * marks where the current time falls on it. onCreateView reads the rhythm items and a reference
 * time from the fragment arguments. It then derives three things up front: time labels, curve
 * heights and a current-position fraction. Only after that does it hand them to the Compose tree
 * in RhythmDetail. getCurPoint splits the day into three weighted segments (morning, afternoon,
 * night), which the curve widget draws as a guide line. The whole layout uses a density override
 * so that it scales with screen width.
 */
package com.meizu.smarthome.dialog

import android.annotation.SuppressLint
import android.icu.util.Calendar
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.LightRhythmItem
import com.meizu.smarthome.compose.ui.BezierCurve
import com.meizu.smarthome.compose.ui.BezierCurveStyle
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class LightRhythmDialog : BaseBottomSheetDialogFragment() {
    companion object {
        private const val TAG = "SM_LightRhythmDialog"
        /**
         * MIN_TEMP..MAX_TEMP is the Kelvin range that getPointByTemperature maps onto curve
         * heights 0..200, matching the 3000K–5000K scale drawn beside the curve.
         */
        private const val MIN_TEMP = 3000
        private const val MAX_TEMP = 5000
        const val MIN_POINTS_COUNT = 4
        /**
         * The argument keys are public so callers can fill the Bundle that onCreateView reads: a
         * parcelable list of rhythm items and a "yyyy-MM-dd HH:mm:ss" time string.
         */
        const val KEY_RHYTHM_ITEMS = "rhythm_items"
        const val KEY_REMOTE_TIME = "remote_time"
    }

    /**
     * A single device medium sans-serif font at SemiBold weight, shared by every Text in
     * RhythmDetail.
     */
    private val customFamily = FontFamily(
        Font(
            DeviceFontFamilyName("sans-serif-medium"),
            weight = FontWeight.SemiBold
        )
    )

    override fun isFullScreen(): Boolean = false

    /**
     * Maps the reference time to a fraction along the curve's width. Sunrise→AM sunset covers
     * 0..0.415, AM sunset→PM sunset covers 0.415..0.79, and the night until the next sunrise
     * covers 0.79..0.99. Segments are picked by comparing hour and minute only, so seconds never
     * change the case. The key times are first moved onto the reference time's calendar day, so
     * only their time of day counts.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getCurPoint(
        amSunriseTimeStr: String,
        amSunsetTimeStr: String,
        pmSunsetTimeStr: String,
        remoteTimeStr: String
    ): Float {
        // Stays 0.5, the middle of the curve, when any string fails to parse and the catch block
        // runs.
        var curPointPercent = 0.5
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val calendar = Calendar.getInstance()

            // 1. 解析远程时间并提取基础日期
            val remoteTime = sdf.parse(remoteTimeStr)
            // Epoch milliseconds as a Duration, so differences with the key times give minutes
            // directly. It is a var because the night case may move it forward one day.
            var remoteDuration = remoteTime.time.toDuration(DurationUnit.MILLISECONDS)
            calendar.time = remoteTime
            val baseYear = calendar.get(Calendar.YEAR)
            val baseMonth = calendar.get(Calendar.MONTH)
            val baseDate = calendar.get(Calendar.DATE)
            val curHour = calendar.get(Calendar.HOUR_OF_DAY)
            val curMinute = calendar.get(Calendar.MINUTE)

            // 2. 解析并对齐各个关键时间点 (转为 Duration 并提取时分)
            val amSunriseDate = setupUnifiedDay(calendar, baseYear, baseMonth, baseDate, sdf.parse(amSunriseTimeStr))
            // Each key time keeps its own hour and minute but now sits on the reference day. For
            // example, a sunrise stored on an earlier day at 06:30 becomes 06:30 on the reference
            // day, so the subtractions below are within one day.
            val amSunriseDuration = amSunriseDate.time.toDuration(DurationUnit.MILLISECONDS)
            val amSunriseHour = amSunriseDate.hours
            val amSunriseMinute = amSunriseDate.minutes

            val amSunsetDate = setupUnifiedDay(calendar, baseYear, baseMonth, baseDate, sdf.parse(amSunsetTimeStr))
            val amSunsetDuration = amSunsetDate.time.toDuration(DurationUnit.MILLISECONDS)
            val amSunsetHour = amSunsetDate.hours
            val amSunsetMinute = amSunsetDate.minutes

            val pmSunsetDate = setupUnifiedDay(calendar, baseYear, baseMonth, baseDate, sdf.parse(pmSunsetTimeStr))
            val pmSunsetDuration = pmSunsetDate.time.toDuration(DurationUnit.MILLISECONDS)
            val pmSunsetHour = pmSunsetDate.hours
            val pmSunsetMinute = pmSunsetDate.minutes

            var gapTime: Duration
            var totalMinutes: Duration

            // 3. 核心业务逻辑判断
            when {
                // Case 1: 当前时间正好是日出时间
                curHour == amSunriseHour && curMinute == amSunriseMinute -> {
                    // Checked first, so the exact sunrise minute gets a tiny positive fraction
                    // instead of falling through to the night branch, whose conditions it would
                    // otherwise match.
                    curPointPercent = 0.01
                }

                // Case 2: 日出至上午日落区间 (amSunrise < Cur <= amSunset)
                (curHour > amSunriseHour && curHour < amSunsetHour) ||
                        (curHour == amSunriseHour && curMinute > amSunriseMinute) ||
                        (curHour == amSunsetHour && curMinute <= amSunsetMinute) -> {
                    // Worked example with sunrise 06:00, AM sunset 12:00 and reference 09:00:
                    // 180/360 = 0.5, so the fraction is 0.5 × 0.415 = 0.2075. The exact AM sunset
                    // minute lands here, not in the afternoon case, because this branch is tested
                    // first.
                    gapTime = remoteDuration - amSunriseDuration
                    totalMinutes = amSunsetDuration - amSunriseDuration
                    val ratio = gapTime.toDouble(DurationUnit.MINUTES) / totalMinutes.toDouble(DurationUnit.MINUTES)
                    curPointPercent = min(0.415, ratio * 0.415)
                    LogUtil.i(TAG, "AM gapTime: ${gapTime.toDouble(DurationUnit.MINUTES)}，" +
                            " totalMinutes: ${totalMinutes.toDouble(DurationUnit.MINUTES)}")
                }

                // Case 3: 上午日落至下午日落区间 (amSunset < Cur <= pmSunset)
                (curHour > amSunsetHour && curHour < pmSunsetHour) ||
                        (curHour == amSunsetHour && curMinute > amSunsetMinute) ||
                        (curHour == pmSunsetHour && curMinute <= pmSunsetMinute) -> {
                    // Worked example with AM sunset 12:00, PM sunset 18:00 and reference 15:00:
                    // 180/360 = 0.5, so the fraction is 0.415 + 0.5 × 0.375 = 0.6025, capped at
                    // 0.79.
                    gapTime = remoteDuration - amSunsetDuration
                    totalMinutes = pmSunsetDuration - amSunsetDuration
                    val ratio = gapTime.toDouble(DurationUnit.MINUTES) / totalMinutes.toDouble(DurationUnit.MINUTES)
                    curPointPercent = min(0.79, (0.415 + ratio * 0.375))
                    LogUtil.i(TAG, "PM gapTime: ${gapTime.toDouble(DurationUnit.MINUTES)}," +
                            " total: ${totalMinutes.toDouble(DurationUnit.MINUTES)}")
                }

                // Case 4: 夜间区间 (Night: pmSunset < Cur <= Sunrise Next Day)
                else -> {
                    // 如果当前小时在日出之前，说明已经跨越了 24 点
                    if (curHour <= amSunriseHour) {
                        // The calendar must be reset to the reference time here, because
                        // setupUnifiedDay left it holding the PM sunset. Early-morning times,
                        // including minutes before sunrise in the sunrise hour, are pushed to the
                        // next day so they count as after the previous evening's sunset.
                        calendar.time = remoteTime
                        calendar.add(Calendar.DATE, 1) // 加上一天
                        remoteDuration = calendar.time.time.toDuration(DurationUnit.MILLISECONDS)
                    }

                    gapTime = remoteDuration - pmSunsetDuration
                    // The night length is whatever the day does not spend between sunrise and PM
                    // sunset. For example, sunrise 06:00 and PM sunset 18:00 give 1440 − 720 = 720
                    // minutes.
                    val nightTotalMinutes = 1440 - // 24 * 60
                            (pmSunsetDuration - amSunriseDuration).toDouble(DurationUnit.MINUTES)

                    // 夜间区间从0.79开始，比例系数0.21，最大0.99
                    val ratio = gapTime.toDouble(DurationUnit.MINUTES) / nightTotalMinutes
                    // With the 720-minute night above, 21:00 gives 180/720 = 0.25 → 0.8425, and
                    // 03:00 (shifted to the next day) gives 540/720 = 0.75 → 0.9475. The value
                    // never exceeds 0.99.
                    curPointPercent = min(0.99, (0.79 + ratio * 0.21))
                    LogUtil.i(TAG, "NIGHT gapTime: ${gapTime.toDouble(DurationUnit.MINUTES)}," +
                            " total: ${nightTotalMinutes}")
                }
            }

        } catch (e: Exception) {
            // A failed parse leaves curPointPercent at its earlier value, normally the 0.5
            // default, and the method still returns normally.
            LogUtil.e(TAG, "getCurPoint error.", e)
        }
        LogUtil.i(TAG, "curPointPercent: $curPointPercent")
        return curPointPercent.toFloat()
    }

    // 将不同日期的 HH:mm 注入到基础日期中
    private fun setupUnifiedDay(calendar: Calendar, year: Int, month: Int, day: Int, date: Date): Date {
        // Mutates the shared calendar: it loads the given instant, then overwrites year, month and
        // day while keeping the time of day. Calendar.time returns a new Date, so each caller gets
        // its own result. The calendar itself keeps holding the last value.
        return calendar.apply {
            time = date
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DATE, day)
        }.time
    }

    /**
     * Converts Kelvin to a curve height at 10 K per unit, with a floor of 10. For example, 4000K
     * gives 100, 5000K gives 200, and 3000K or any value outside the range gives 10. This keeps
     * every point slightly above the fixed minimum of 0.
     */
    private fun getPointByTemperature(temp: Int): Float {
        val point = if (temp in MIN_TEMP..MAX_TEMP) {
            max(10f, (temp - MIN_TEMP) / 10f)
        } else 10f
        return point
    }

    /**
     * Returns the 24-hour hour and the minute of a "yyyy-MM-dd HH:mm:ss" string in the device time
     * zone, used only to build the axis labels.
     */
    @SuppressLint("SimpleDateFormat")
    private fun getShowTime(timeStr: String): Pair<Int, Int> {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = sdf.parse(timeStr)
        val calendar = Calendar.getInstance().apply { time = date }
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        return hour to minute
    }

    /**
     * Draws the sheet. It has a drag handle, a title, a Kelvin scale (5000K top, 3000K bottom)
     * next to a background image, and the gradient Bézier curve over the fixed 0..200 height range
     * with a guide line at curPoint. Below sit three time labels; times must hold at least three
     * entries, because indices 0–2 are read directly.
     */
    @Composable
    fun RhythmDetail(curPoint:Float, points:List<Float>, times:List<String>) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(430.dp)
                .background(
                    color = Color(0xFFFFFFFF), shape = RoundedCornerShape
                        (topStart = 24.dp, topEnd = 24.dp)
                )
                .padding(top = 7.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // The 34×4dp grey rounded line across the top acts as the sheet's drag handle.
            Canvas(
                modifier = Modifier
                    .size(width = 34.dp, height = 4.dp)
            ) {
                //拖动框
                drawLine(
                    color = Color(0x19000000),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 4.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
            Column(
                modifier = Modifier
                    .padding(top = 50.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                //标题
                Text(
                    text = stringResource(R.string.txt_light_rhythm_running),
                    modifier = Modifier.padding(start = 20.dp),
                    color = Color(0xFF000000),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = customFamily
                )
                Row(
                    modifier = Modifier
                        .padding(start = 17.dp, top = 70.dp, end = 25.dp)
                        .fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    //左侧温度值的刻度
                    Column(
                        modifier = Modifier.height(156.dp),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // SpaceBetween over 156dp spreads the three fixed labels evenly. The top
                        // label lines up with height 200 (5000K) and the bottom with 0 (3000K)
                        // from getPointByTemperature.
                        Text(
                            "5000K",
                            color = Color(0x99000000),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = customFamily
                        )
                        Text(
                            "4000K",
                            color = Color(0x99000000),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = customFamily
                        )
                        Text(
                            "3000K",
                            color = Color(0x99000000),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = customFamily
                        )
                    }
                    //绘制背景&曲线
                    Box(
                        modifier = Modifier
                            .height(161.dp)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        //绘制刻度区域
                        Image(
                            painter = painterResource(R.drawable.img_rhythm_bg), null,
                            modifier = Modifier.fillMaxSize()
                        )
                        //曲线及其填充区域的渐变色
                        val colors = listOf(
                            Color(0xFFFFB46B),
                            Color(0xFFFFCFA2),
                            Color(0xFFFFE4CE),
                            Color(0xFFFFC997),
                            Color(0xFFFFBF81),
                            Color(0xFFFFB46B),
                        )
                        // The stroke gradient runs left to right across the day. The fill below
                        // uses a top-to-bottom gradient that fades to a more transparent tint.
                        val cuveColor = Brush.horizontalGradient(colors)

                        val cuveBgColor = Brush.verticalGradient(
                            colors = listOf(
                                Color(0x7FFFE4CE),
                                Color(0x19FFB46B)
                            )
                        )

                        // The 4dp stroke width in pixels, taken from the overridden density, so
                        // line thickness also scales with screen width.
                        val localDensity = LocalDensity.current.run {
                            4.dp.toPx()
                        }
                        val style = BezierCurveStyle.StrokeAndFill(
                            cuveBgColor,
                            cuveColor,
                            Stroke(width = localDensity, cap = StrokeCap.Round)
                        )
                        BezierCurve(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(152.dp)
                                .padding(start = 6.dp),
                            points = points,
                            fixedMinPoint = 0f,
                            fixedMaxPoint = 200f,
                            curPointPercent = curPoint,
                            guideLine = true,
                            style = style,
                        )
                    }

                }

                // The fixed dp spacers place the sunrise, AM sunset and PM sunset labels under the
                // background image. They only line up because the density override keeps the
                // layout a constant dp width.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(top = 10.dp)
                ) {
                    Spacer(modifier = Modifier.width(74.dp))
                    Text(
                        times[0],
                        color = Color(0x99000000),
                        fontSize = 16.sp,
                        fontFamily = customFamily
                    )
                    Spacer(modifier = Modifier.width(51.dp))
                    Text(
                        times[1],
                        color = Color(0x99000000),
                        fontSize = 16.sp,
                        fontFamily = customFamily
                    )
                    Spacer(modifier = Modifier.width(59.dp))
                    Text(
                        times[2],
                        color = Color(0x99000000),
                        fontSize = 16.sp,
                        fontFamily = customFamily
                    )
                }

            }
        }
    }

    /**
     * Does all parsing and arithmetic once, before composition, so recomposition never re-parses
     * dates. Items 0, 1 and 2 are read as sunrise, AM sunset and PM sunset, so at least three
     * items are needed for the !! checks below. Every item still adds a label and a point.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rhythmItems: List<LightRhythmItem> = arguments?.getParcelableArrayList(KEY_RHYTHM_ITEMS) ?: emptyList()
        val remoteTimeStr: String = arguments?.getString(KEY_REMOTE_TIME) ?: ""
        // 1. 预先计算时间标签、曲线点位和当前点位
        val times = ArrayList<String>()
        val points = ArrayList<Float>()
        var amSunriseTimeStr: String? = null
        var amSunsetTimeStr: String? = null
        var pmSunsetTimeStr: String? = null
        rhythmItems.forEachIndexed { index, item ->
            val showTime = getShowTime(item.time)
            // Only the minute is zero-padded. For example, 9 h 5 min becomes "9:05" and 18 h 30
            // min becomes "18:30".
            times.add(if (showTime.second < 10) {
                "${showTime.first}:0${showTime.second}"
            } else "${showTime.first}:${showTime.second}")
            points.add(getPointByTemperature(item.temp))
            // Only the raw strings of the first three items are kept for getCurPoint. Later items
            // only contribute labels and points.
            when(index) {
                0 -> amSunriseTimeStr = item.time
                1 -> amSunsetTimeStr = item.time
                2 -> pmSunsetTimeStr = item.time
            }
        }
        val curPoint = getCurPoint(amSunriseTimeStr!!, amSunsetTimeStr!!,
            pmSunsetTimeStr!!, remoteTimeStr)

        return ComposeView(requireContext()).apply {
            // 2. 设置 Compose 内容
            setContent {
                //获取屏幕信息
                val display = LocalContext.current.resources.displayMetrics
                val density = display.density
                // Treating the screen as 392dp wide gives 1dp = widthPixels/392 px; for example, a
                // 1080px-wide screen gives about 2.755. A fontScale of 1 makes sp equal dp, so
                // text ignores the system font-size setting.
                val modifiedDesity = display.widthPixels/392f
                LogUtil.i(TAG, "density = $density, modifiedDensity = $modifiedDesity")
                //按屏幕宽度自定义密度，使元素大小随屏幕宽度等比缩放
                CompositionLocalProvider(LocalDensity provides Density( modifiedDesity, 1f)) {
                    // Everything inside this provider, including the BezierCurve and the stroke
                    // width computed from LocalDensity, uses the width-based density instead of
                    // the system one.
                    RhythmDetail(curPoint, points, times)
                }
            }
        }
    }
}
