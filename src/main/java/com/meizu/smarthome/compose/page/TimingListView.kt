/*
 * Shows a device's timing tasks in one scrolling list, grouped by the function type that the view
 * model derives from each task's schedule event. TimingListView first scans the whole list to set
 * which section headers to show. It then emits the groups in a fixed order: light and other types,
 * fan, left key, middle key, right key. Each row is drawn by TimingItemView, which receives its
 * selection state and the click callbacks. The private helpers build day labels from day numbers 1
 * to 7 and draw the header rows.
 */
package com.meizu.smarthome.compose.page

import android.text.TextUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.viewmodel.TimingFunctionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel
import com.meizu.smarthome.compose.viewmodel.TimingModel
import com.meizu.smarthome.util.StringUtil

@Composable
fun TimingListView(
    viewModel: TimingListViewModel,
    timingList: List<TimingTaskBean.Timing>,
    selectedIds: List<Long>,
    selectMode: Boolean,
    onItemClick: (TimingTaskBean.Timing) -> Unit,
    onItemLongClick: (TimingTaskBean.Timing) -> Unit,
    onSelectChange: (Long, Boolean) -> Unit
) {
    // These flags are plain locals, recomputed on every composition from the current list. For
    // showLight the last matching entry wins, so a LIGHT entry followed by an OUTLET entry leaves
    // it false.
    var showLight = false
    var showFan = false
    var showLeftKey = false
    var showMiddleKey = false
    var showRightKey = false
    timingList.forEach {
        when (viewModel.getFunctionType(it.schedule.evt)) {
            TimingFunctionType.LIGHT -> {
                // The light header appears only under the FAN_LIGHT model; in any other model the
                // light group's rows show without a header.
                showLight = viewModel.timingModel == TimingModel.FAN_LIGHT
            }

            TimingFunctionType.FAN -> {
                showFan = true
            }

            TimingFunctionType.OUTLET -> {
                showLight = false
            }

            TimingFunctionType.LEFT_KEY -> {
                showLeftKey = true
            }

            TimingFunctionType.MIDDLE_KEY -> {
                // Under SWITCH_ONE_KEY the middle-key rows still render, but without their header.
                showMiddleKey = viewModel.timingModel != TimingModel.SWITCH_ONE_KEY
            }

            TimingFunctionType.RIGHT_KEY -> {
                showRightKey = true
            }
            else -> {}
        }
    }

    @Composable
    fun BuildItem(timing: TimingTaskBean.Timing) {
        // Selection is found by checking whether the timing's id is in selectedIds.
        TimingItemView(viewModel,timing,selectedIds.contains(timing.id),selectMode,onItemClick,onItemLongClick,onSelectChange)
    }

    LazyColumn(
        modifier = Modifier
            .padding(bottom = 10.dp)
    ) {
        if (showLight)
            item { TimingListTitle(StringUtil.getString(R.string.scene_edit_label_light)) }
        // This group takes every type except the four listed, so LIGHT, OUTLET and any type that
        // falls to the else branch above all land here, under the light header when it is shown.
        items(timingList.filter {
            viewModel.getFunctionType(it.schedule.evt) !in listOf(
                TimingFunctionType.FAN,
                TimingFunctionType.LEFT_KEY,
                TimingFunctionType.MIDDLE_KEY,
                TimingFunctionType.RIGHT_KEY
            )
        }) { item ->
            BuildItem(item)
        }
        // Each header is its own lazy item placed just before its group's rows. For fan, left and
        // right, any entry of that type sets the flag, so a non-empty group always gets its
        // header.
        if (showFan)
            item { TimingListTitle(StringUtil.getString(R.string.scene_edit_label_fan)) }
        items(timingList.filter { viewModel.getFunctionType(it.schedule.evt) == TimingFunctionType.FAN }) { item ->
            BuildItem(item)
        }
        if (showLeftKey)
            item { TimingListTitle(StringUtil.getString(R.string.txt_lefkey)) }
        items(timingList.filter { viewModel.getFunctionType(it.schedule.evt) == TimingFunctionType.LEFT_KEY }) { item ->
            BuildItem(item)
        }
        if (showMiddleKey)
            item { TimingListTitle(StringUtil.getString(R.string.txt_middlekey)) }
        items(timingList.filter { viewModel.getFunctionType(it.schedule.evt) == TimingFunctionType.MIDDLE_KEY }) { item ->
            BuildItem(item)
        }
        if (showRightKey)
            item { TimingListTitle(StringUtil.getString(R.string.txt_rightkey)) }
        items(timingList.filter { viewModel.getFunctionType(it.schedule.evt) == TimingFunctionType.RIGHT_KEY }) { item ->
            BuildItem(item)
        }
    }

}

private fun getDayTxt(days: List<Int>?): String {
    // A null or empty list yields the weekdays label.
    if (days.isNullOrEmpty()) return StringUtil.getString(R.string.txt_weekdays)

    val sortedDays = days.sorted()
    val size = days.size
    val stringBuilder = StringBuilder()
    return when {
        // size counts the raw list, duplicates included. For example, [6, 7] gives weekend, [1, 2,
        // 3, 4, 5] gives weekdays, and any seven or more entries give everyday.
        size == 1 -> getSpecifiedDay(days[0])
        size >= 7 -> StringUtil.getString(R.string.txt_everyday)
        size == 2 && days.contains(6) && days.contains(7) ->
            StringUtil.getString(R.string.txt_weekend)
        size == 5 && !days.contains(6) && !days.contains(7) ->
            StringUtil.getString(R.string.txt_weekdays)
        else -> {
            // The days are joined in ascending order, so [3, 1] becomes the Monday label, the
            // separator, then the Wednesday label. Numbers outside 1 to 7 map to empty text and
            // are skipped, which adds no separator.
            sortedDays.forEach { day ->
                val specifiedDay = getSpecifiedDay(day)
                if (!TextUtils.isEmpty(specifiedDay))
                    stringBuilder.append(if (stringBuilder.isNotEmpty()) "、" else "")
                        .append(specifiedDay)
            }
            stringBuilder.toString()
        }
    }
}

/**
 * 1 maps to Monday through 7 to Sunday; any other number gives an empty string.
 */
private fun getSpecifiedDay(dayNum: Int): String {
    return when (dayNum) {
        1 -> StringUtil.getString(R.string.txt_monday)
        2 -> StringUtil.getString(R.string.txt_Tuesday)
        3 -> StringUtil.getString(R.string.txt_Wendnesday)
        4 -> StringUtil.getString(R.string.txt_Thursday)
        5 -> StringUtil.getString(R.string.txt_Friday)
        6 -> StringUtil.getString(R.string.txt_Saturday)
        7 -> StringUtil.getString(R.string.txt_Sunday)
        else -> ""
    }
}

@Composable
private fun TimingListTitle(title: String) {
    // Draws a section header: small grey title text with a thin divider under it, inset 20dp on
    // both sides.
    Column(
        modifier = Modifier
            .padding(start = 20.dp, end = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
            color = Color(0x4C000000),
            fontSize = 11.sp,
        )
        HorizontalDivider(thickness = 1.dp, color = Color(0x0A000000))
    }
}
