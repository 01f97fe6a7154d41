/*
 * Shows the scheduled timing tasks of one device as a Compose screen and lets the user create,
 * edit and delete them. The companion's start puts the device id into an Intent, and onCreate
 * reads it back and passes it to TimingListPage. TimingListPage asks TimingListViewModel to load
 * that id and collects its page state, timing list and loading flag. It also keeps remembered
 * state for the bottom sheet, the create dialog, the delete confirmation, selection mode, the
 * action type, the timing being edited and the selected ids. InnerPage, the top selection bar and
 * the back handler all share that state. Creation, edits and deletions go back to the view model
 * through onCreateTimingConfirm, onTimingChange and onTimingDelete.
 */
package com.meizu.smarthome.compose.activity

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import com.meizu.smarthome.bean.TimingTaskBean
import com.meizu.smarthome.compose.page.DeleteConfirmDialog
import com.meizu.smarthome.compose.page.DensityFixed
import com.meizu.smarthome.compose.page.SelectionBottomLayout
import com.meizu.smarthome.compose.page.SelectionTopLayout
import com.meizu.smarthome.compose.page.TimePicker
import com.meizu.smarthome.compose.page.TimerDialog
import com.meizu.smarthome.compose.page.TimingListView
import com.meizu.smarthome.compose.ui.LargeButton
import com.meizu.smarthome.compose.ui.LoadingDialog
import com.meizu.smarthome.compose.ui.LoadingText
import com.meizu.smarthome.compose.viewmodel.TimingActionType
import com.meizu.smarthome.compose.viewmodel.TimingListViewModel
import com.meizu.smarthome.util.ActivityJumpUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TimingListActivity : ComponentActivity() {

    companion object {
        private const val KEY_DEVICE_ID = "device_id"
        /**
         * Opens this screen through ActivityJumpUtils.startActivitySafely, with deviceId carried
         * as the KEY_DEVICE_ID extra that onCreate reads back.
         */
        fun start(context: Context, deviceId: String) {
            ActivityJumpUtils.startActivitySafely(
                context,
                Intent(context, TimingListActivity::class.java).apply {
                    putExtra(KEY_DEVICE_ID, deviceId)
                }
            )
        }
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun TimingListPage(
        deviceId: String,
        model: TimingListViewModel = viewModel()
    ) {
        // This call sits in the composable body, so it runs on every recomposition of
        // TimingListPage and not only once. Any guard against repeated loads has to live in the
        // view model's load.
        model.load(deviceId)
        val pageState = model.stateFlow.collectAsState()
        val timingList = model.timingList.collectAsState()
        val showLoading = model.showLoading.collectAsState()
        // With skipPartiallyExpanded the sheet opens straight to full height. A confirmValueChange
        // that always returns true lets every state change through, including a swipe to dismiss.
        val sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { true }
        )
        val showSheet = remember { mutableStateOf(false) }
        val showTimerDialog = remember { mutableStateOf(false) }
        val showTimingDeleteJob = remember { mutableStateOf(false) }
        val selectionMode = remember { mutableStateOf(false) }
        val actionType = remember { mutableStateOf(TimingActionType.OPEN_AND_CLOSE) }
        val currentTiming = remember { mutableStateOf<TimingTaskBean.Timing?>(null) }
        // Holds the ids of the checked timings. The delete message and the all-selected check both
        // read its size, and it is cleared whenever a long press starts a new selection.
        val selectedTiming = remember { mutableStateListOf<Long>() }
        val scope = rememberCoroutineScope()

        // Takes the outer state holders as parameters instead of owning any state, so this body,
        // SelectionTopLayout and BackHandler all read and write the same values.
        @Composable
        fun InnerPage(
            sheetState: SheetState,
            model: TimingListViewModel,
            selectedTiming: SnapshotStateList<Long>,
            pageState: State<Int>,
            timingList: State<List<TimingTaskBean.Timing>>,
            selectionMode: MutableState<Boolean>,
            currentTiming: MutableState<TimingTaskBean.Timing?>,
            showSheet: MutableState<Boolean>,
            showTimerDialog: MutableState<Boolean>,
            showTimingDeleteJob: MutableState<Boolean>,
            actionType: MutableState<TimingActionType>,
            scope: CoroutineScope
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) gives the list area all the height left after the 80 dp button strip
                // below it.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Page state: 1 = loading, 2 = empty, 3 = list
                    when (pageState.value) {
                        1 -> LoadingText(
                            modifier = Modifier.align(Alignment.Center).padding(bottom = 75.dp),
                        )

                        2 -> Text(
                            text = stringResource(R.string.txt_no_timing),
                            modifier = Modifier.align(Alignment.Center),
                            color = Color(0x40000000),
                            fontSize = 14.sp
                        )

                        3 -> {
                            // onEdit sets currentTiming before it opens the sheet, so the picker
                            // starts from that entry. onLongClick replaces any earlier selection
                            // with just the pressed id and then turns on selection mode.
                            TimingListView(
                                viewModel = model,
                                list = timingList.value,
                                selectedTiming = selectedTiming,
                                selectionMode = selectionMode.value,
                                onEdit = {
                                    currentTiming.value = it
                                    showSheet.value = true
                                },
                                onLongClick = {
                                    selectedTiming.clear()
                                    selectedTiming.add(it.id)
                                    selectionMode.value = true
                                },
                                onCheckedChange = { timing, checked ->
                                    if (checked) selectedTiming.add(timing) else selectedTiming.remove(timing)
                                }
                            )
                        }

                    }
                }

                // The button strip is hidden only while loading (state 1). It stays visible on the
                // empty state, so a device with no timings can still create one.
                if (pageState.value != 1) {
                    Box(
                        modifier = Modifier.height(80.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Creation goes through onCreateTimingConfirm, which is handed a callback
                        // that opens TimerDialog. The view model decides whether that callback
                        // runs.
                        LargeButton(
                            Modifier.padding(top = 15.dp),
                            15.dp,
                            stringResource(id = R.string.btn_create_timing),
                            buttonOnClick = {
                                model.onCreateTimingConfirm { showTimerDialog.value = true }
                            }
                        )

                        // Gets the selection mode and whether nothing is selected. onDelete
                        // returns early on an empty selection, so the confirm dialog never opens
                        // for zero items.
                        SelectionBottomLayout(
                            selectionMode.value,
                            selectedTiming.isEmpty(),
                            onDelete = {
                                if (selectedTiming.isEmpty()) return@SelectionBottomLayout
                                showTimingDeleteJob.value = true
                            },
                        )
                    }
                }
            }

            // Expands the sheet and marks it shown inside a coroutine. The completion handler runs
            // even if the coroutine is cancelled, and it resets showSheet whenever the sheet did
            // not end up visible, so the flag never stays true for a hidden sheet.
            val openTimePicker: () -> Unit = {
                scope.launch {
                    sheetState.expand()
                    showSheet.value = true
                }.invokeOnCompletion {
                    if (!sheetState.isVisible) showSheet.value = false
                }
            }
            // The picker gets the action type, the timing being edited (null when creating) and
            // the whole list. Its last lambda forwards the picked result to onTimingChange.
            TimePicker(
                sheetState, model, showSheet.value,
                actionType.value, currentTiming.value, timingList.value,
                openTimePicker,
                { model.onTimingChange(it) })

            // The first lambda receives the chosen action type. It closes the dialog, then stores
            // that type, clears currentTiming so the picker treats the entry as new, and opens the
            // sheet. The second lambda only closes the dialog.
            TimerDialog(
                showTimerDialog.value,
                {
                    showTimerDialog.value = false
                    scope.launch {
                        actionType.value = it
                        currentTiming.value = null
                        showSheet.value = true
                    }
                },
                {
                    showTimerDialog.value = false
                })

            // Formats the confirm message with the current selection count. For example, three
            // checked timings put 3 into R.string.txt_delete_timing_is.
            val timingSelectedNumber = stringResource(R.string.txt_delete_timing_is, selectedTiming.size)
            DeleteConfirmDialog(
                showTimingDeleteJob.value,
                timingSelectedNumber,
                { showTimingDeleteJob.value = false },
                {
                    // toList hands the view model a separate copy, so later changes to the
                    // snapshot list do not reach it. The selection itself is not cleared here; the
                    // next long press clears it.
                    model.onTimingDelete(selectedTiming.toList())
                    showTimingDeleteJob.value = false
                    selectionMode.value = false
                },
            )
        }

        // Enabled only in selection mode. While enabled, back leaves selection mode instead of
        // finishing the activity.
        BackHandler(selectionMode.value, onBack = { selectionMode.value = false })

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Drives the select-all state of the top bar. Four selected out of four timings gives
            // true, and an empty selection on an empty list also gives true.
            val allMatch = selectedTiming.size == timingList.value.size

            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    TopAppBar(
                        title = { Text(text = stringResource(R.string.title_timing)) },
                        navigationIcon = {
                            IconButton(onClick = { this@TimingListActivity.finish() }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors().copy(containerColor = Color.White)
                    )
                },
                containerColor = Color.White,
                content = {
                    InnerPage(
                        sheetState, model, selectedTiming, pageState, timingList,
                        selectionMode, currentTiming, showSheet, showTimerDialog,
                        showTimingDeleteJob, actionType, scope,
                    )
                }
            )

            // Placed after the Scaffold in the same Box, so it is drawn over the top app bar. The
            // select-all callback always clears first: true then adds every listed id, and false
            // leaves the selection empty.
            SelectionTopLayout(
                selectionMode.value,
                allMatch,
                selectedTiming.size,
                { selectionMode.value = false },
                { selectAll ->
                    selectedTiming.clear()
                    if (selectAll) selectedTiming.addAll(timingList.value.map { it.id })
                }
            )

            // Drawn last so it covers the whole page while showLoading is true.
            LoadingDialog(showLoading.value)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields null, which is passed to the page as an empty string.
        val deviceId = intent.getStringExtra(KEY_DEVICE_ID)
        setContent {
            DensityFixed {
                TimingListPage(deviceId ?: "")
            }
        }
    }
}
