package com.meizu.smarthome.compose.biz.timing

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Shows the timing editor in a modal bottom sheet; closing and saving are left to the caller's
 * callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("MutableCollectionMutableState", "UnrememberedMutableState")
@Composable
fun TimePicker(
    sheetState: SheetState,
    viewModel: TimingListViewModel,
    visible: Boolean,
    editable: Boolean,
    chooseTiming: Timing,
    onDismissRequest: () -> Unit,
    onSaveRequest: (timing: Timing) -> Unit,
) {
    // Read here and passed to the content as an argument.
    val context = LocalContext.current
    // The sheet is composed only while visible is true; setting it false removes the sheet from
    // composition instead of animating it closed.
    if (visible) {
        ModalBottomSheet(
            onDismissRequest = onDismissRequest,
            modifier = Modifier
                .padding(top = 30.dp)
                .fillMaxHeight(),
            sheetState = sheetState,
            containerColor = Color.White,
        ) {
            DensityFixed {
                TimePickerContent(
                    chooseTiming,
                    viewModel,
                    editable,
                    onDismissRequest,
                    onSaveRequest,
                    context
                )
            }
        }
    }
}
