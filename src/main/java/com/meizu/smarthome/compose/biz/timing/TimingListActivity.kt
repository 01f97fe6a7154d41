/*
 * Shows the timers of one device and lets the user edit, create and delete them. The companion
 * start passes the device id as an extra, and onCreate reads it back and hands it to
 * TimingListPage. TimingListPage collects the page state, list, loading and warning flows from
 * TimingListViewModel and keeps UI-only state in remembered holders: selection mode, checked ids,
 * which sheet or dialog is open and the timer being edited. InnerPage receives those holders and
 * writes them back from user actions. Saving and deleting are delegated to the model; the page
 * only sets the flags that open and close the pickers and dialogs.
 */
package com.meizu.smarthome.compose.biz.timing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.meizu.smarthome.R
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.ui.LoadingDialog
import com.meizu.smarthome.compose.ui.LoadingText
import com.meizu.smarthome.util.ActivityJumpUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
class TimingListActivity : ComponentActivity() {

    @Composable
    fun TimingListPage(deviceId: String, model: TimingListViewModel = viewModel()) {
        // 加载
        model.load(deviceId)

        // collectAsState turns each model flow into Compose State, so every emission recomposes
        // the readers. InnerPage reads the page state as a code: 1 means loading, 2 means no
        // timers, 3 means a list.
        val pageState = model.stateFlow.collectAsState() // 页面状态
        val timingList = model.timingList.collectAsState() // 定时器列表
        val showLoading = model.showLoading.collectAsState() // 展示loading层
        val showWarning = model.showWaring.collectAsState() // 时间冲突警告

        // skipPartiallyExpanded makes the sheet open straight to full height. confirmValueChange
        // returns true, so every requested state change of the sheet is accepted.
        val sheetState = rememberModalBottomSheetState( // 控制底部弹窗显示状态
            skipPartiallyExpanded = true, confirmValueChange = { true })
        val showTimePicker = remember { mutableStateOf(false) } // 控制时间选择器显示状态
        val showCreateDialog = remember { mutableStateOf(false) } // 控制定时器类型选择弹窗显示状态
        val showDeleteDialog = remember { mutableStateOf(false) } // 删除确定弹窗
        val selectionMode = remember { mutableStateOf(false) } // 勾选模式
        val isNewTiming = remember { mutableStateOf(false) } // 是否是新的定时器
        // The OPEN_AND_CLOSE default only gives the holder an initial value. Both paths that open
        // the time picker replace it first: a row tap sets the tapped timer, and the create dialog
        // sets a default for the chosen type.
        val selectedTiming = remember { // 当前操作的定时器
            mutableStateOf(model.getDefaultTiming(TimingActionType.OPEN_AND_CLOSE))
        }
        // A snapshot list, so adding or removing ids recomposes the selected count, the dimmed
        // flag and the enabled state of the delete button.
        val selectedIds = remember { mutableStateListOf<Long>() }
        val scope = rememberCoroutineScope()

        // 退出勾选模式回调
        BackHandler(selectionMode.value) { selectionMode.value = false }

        // Children of the Box are drawn in order. The selection bar overlays the scaffold's top
        // bar, and the loading dialog sits above both.
        Box(Modifier.fillMaxSize(), Alignment.TopStart) {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = { TopAppBar(title = { TimingListTitle() },
                    navigationIcon = { TimingBackIcon(this@TimingListActivity) },
                    colors = TopAppBarDefaults.topAppBarColors().copy(containerColor = Color.White)) },
                containerColor = Color.White) { padding ->
                InnerPage(sheetState, model, selectedIds, pageState, timingList, selectionMode, // Screen
                    showWarning, isNewTiming, selectedTiming, showTimePicker, showCreateDialog,
                    showDeleteDialog, scope, Modifier.padding(padding))
            }

            // dimmed is true when the count of checked ids equals the list size. For example, 3 of
            // 3 checked gives true. With an empty list and nothing checked, 0 equals 0 and it is
            // also true.
            SelectionTopLayout(visible = selectionMode.value,
                dimmed = (selectedIds.size == timingList.value.size),
                selectedCount = selectedIds.size,
                onCancelClick = { selectionMode.value = false },
                onSelectClick = remember(timingList) {
                    { isSelectAll: Boolean ->
                        selectedIds.clear()
                        if (isSelectAll) {
                            selectedIds.addAll(timingList.value.map { it.id })
                        }
                    }
                })

            LoadingDialog( // 展示loading层
                show = showLoading.value,
            )
        }
    }

    @Composable
    private fun TimingListTitle() { // 标题
        Text(text = stringResource(R.string.txt_timing))
    }

    @Composable
    private fun TimingBackIcon(activity: ComponentActivity) { // 返回
        // Calls finish directly, so the BackHandler that leaves selection mode does not intercept
        // this button.
        IconButton(onClick = { activity.finish() }) {
            BackIconLambda.render()
        }
    }

    /**
     * Takes the state holders rather than their values so its callbacks can change the page's
     * state.
     */
    @Composable
    private fun InnerPage(sheetState: SheetState, model: TimingListViewModel,
        selectedIds: SnapshotStateList<Long>, pageState: State<Int>,
        timingList: State<List<Timing>>, selectionMode: MutableState<Boolean>,
        showWarning: State<Boolean>, isNewTiming: MutableState<Boolean>,
        selectedTiming: MutableState<Timing>, showTimePicker: MutableState<Boolean>,
        showCreateDialog: MutableState<Boolean>, showDeleteDialog: MutableState<Boolean>,
        scope: CoroutineScope, modifier: Modifier) {
        Column(modifier, Arrangement.Top, Alignment.Start) {
            // weight(1f) gives the list area all height left after the 80dp bottom bar.
            Box(Modifier.fillMaxWidth().weight(1f), Alignment.TopStart) { // 定时器列表
                // Any code other than 1, 2 or 3 leaves the area empty.
                when (pageState.value) {
                    1 -> { // 加载中
                        LoadingText(Modifier.align(Alignment.Center).padding(bottom = 75.dp))
                    }
                    2 -> { // 无定时器
                        Text(text = stringResource(R.string.txt_no_timing),
                            modifier = Modifier.align(Alignment.Center),
                            color = Color(0x40000000),
                            fontSize = 14.sp)
                    }
                    // A tap opens the picker to edit that timer. A long press resets the selection
                    // to just that timer and turns selection mode on. A checkbox change adds or
                    // removes one id.
                    3 -> { // 有定时器
                        TimingListView(model, timingList.value, selectedIds, selectionMode.value,
                            showWarning.value,
                            onItemClick = { timing ->
                                isNewTiming.value = false
                                selectedTiming.value = timing
                                showTimePicker.value = true
                            },
                            onItemLongClick = { timing ->
                                selectedIds.clear()
                                selectedIds.add(timing.id)
                                selectionMode.value = true
                            },
                            onSelectChange = { id, isChecked ->
                                if (isChecked) {
                                    selectedIds.add(id)
                                } else {
                                    selectedIds.remove(id)
                                }
                            })
                    }
                    else -> {}
                }
            }

            // The bottom bar is left out entirely while the page state is loading (code 1).
            if (pageState.value != 1) {
                Box(Modifier.height(80.dp), Alignment.TopStart) { // 底部按钮
                    // The model receives a callback that opens the type dialog, so whether the
                    // dialog appears is decided by onCreateTimingConfirm.
                    LargeButton(Modifier.padding(top = 15.dp),
                        radius = 15.dp,
                        text = stringResource(R.string.btn_create_timing)) {
                        // 点击了新增定时
                        model.onCreateTimingConfirm { showCreateDialog.value = true }
                    }

                    // Composed after the create button in the same Box, so when visible it is
                    // drawn over the button.
                    SelectionBottomLayout(
                        visible = selectionMode.value,
                        enabled = selectedIds.isNotEmpty(),
                        onClick = {
                            if (selectedIds.isNotEmpty()) {
                                showDeleteDialog.value = true
                            }
                        },
                    )
                }
            }
        }

        // The picker is always composed, and its visibility comes from showTimePicker. On
        // dismissal the sheet is hidden first, and the flag is cleared only if the sheet is not
        // visible once the hide job completes. If the hide is interrupted, the picker stays
        // composed. onSaveRequest passes isNewTiming so the model can tell a new timer from an
        // edit.
        TimePicker(sheetState, model, showTimePicker.value, isNewTiming.value, selectedTiming.value,
            onDismissRequest = {
                scope.launch { sheetState.hide() }
                    .invokeOnCompletion {
                        if (!sheetState.isVisible) {
                            showTimePicker.value = false
                        }
                    }
            }, onSaveRequest = { timing ->
                model.onTimingChange(timing, isNewTiming.value)
            })

        // Picking a type closes this dialog. It then marks the timer as new, seeds it with the
        // model's default for that type and opens the picker, in that order, so the picker never
        // shows a stale timer.
        TimerDialog(
            show = showCreateDialog.value,
            onItemClick = { type ->
                showCreateDialog.value = false
                scope.launch {
                    isNewTiming.value = true
                    selectedTiming.value = model.getDefaultTiming(type)
                    showTimePicker.value = true
                }
            }, onDismissRequest = {
                showCreateDialog.value = false
            }
        )

        // The title is formatted with the number of checked ids, for example 2. On confirm, a copy
        // of the ids goes to the model and selection mode ends. A later long press clears the old
        // ids before adding a new one.
        DeleteConfirmDialog(
            show = showDeleteDialog.value,
            title = stringResource(R.string.txt_delete_timing_is, selectedIds.size),
            onDismissRequest = {
                showDeleteDialog.value = false
            }, onPositiveCallback = {
                model.onTimingDelete(selectedIds.toList())
                // 删除完成后退出勾选模式
                selectionMode.value = false
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getStringExtra returns null when the extra is absent. The page then receives an empty
        // string instead.
        val deviceId = intent.getStringExtra(KEY_DEVICE_ID)
        setContent {
            DensityFixed {
                TimingListPage(deviceId ?: "")
            }
        }
    }

    companion object {
        private const val KEY_DEVICE_ID = "device_id"

        /**
         * Builds an explicit intent that stores the id under KEY_DEVICE_ID, the same key onCreate
         * reads. The launch itself is left to ActivityJumpUtils.startActivitySafely.
         */
        fun start(context: Context, deviceId: String) {
            val intent = Intent(context, TimingListActivity::class.java)
            intent.putExtra(KEY_DEVICE_ID, deviceId)
            ActivityJumpUtils.startActivitySafely(context, intent)
        }
    }
}
