/*
 * Draws a Compose test screen that first offers a choice between scanning devices and scanning
 * controllers, then lists what the view model has found. MainScreen reads the view model's
 * scanType and switches between the selector card and one of two list composables. The selector
 * buttons write the type back through setTestScanType, and that is what moves the screen forward.
 * Each list observes deviceList or controllerList, shows at most ten entries, and lays out every
 * field through the shared TestItem row.
 */
package com.meizu.smarthome.test

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.asFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.min

/**
 * The top bar and the scaffold both use this value, so they share one background. Because it is a
 * top-level var, changing it affects every later composition of MainScreen.
 */
var AppBackground = Color(0xFFF1F5FC)

/**
 * 模式工厂测试主界面
 * @param model 模式工厂测试ViewModel
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    model: ModelFactoryTestViewModel = viewModel(),
    onBackPressed: () -> Unit,
) {
    Scaffold(modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(title = {
                Text("模式工厂测试")
            }, navigationIcon = {
                IconButton(onClick = {
                    onBackPressed()
                }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "back")
                }
            }, colors = TopAppBarDefaults.topAppBarColors().copy(
                containerColor = AppBackground
            )
            )
        },
        containerColor = AppBackground //主界面背景色
    ) {
        // `it` is the Scaffold's inner padding; applying it keeps the content from drawing beneath
        // the top bar.
        Column(modifier= Modifier
            .padding(it)
            .fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // asFlow turns the LiveData into a flow, and collectAsState seeds it with the
                // current value. The first frame therefore already picks the right branch instead
                // of waiting for an emission, and each new scan type recomposes this column.
                val testScanType by model.scanType.asFlow().collectAsState(model.scanType.value)
                // Only -1, 1 and 2 are handled; any other value leaves the area under the top bar
                // empty.
                when (testScanType) {
                    -1 -> {
                        ScanTypeSelectCard(model)
                    }

                    1 -> {
                        ScanTestDeviceList(model)
                    }

                    2 -> {
                        ScanTestControllerList(model)
                    }
                }
        }
    }
}

/**
 * 扫描控制器列表
 * @param model 模式工厂测试ViewModel
 */
@Composable
private fun ScanTestControllerList(model: ModelFactoryTestViewModel) {
    // Observed the same way as scanType, so each update of controllerList redraws the list. The
    // value must be non-null here, as both !! uses require.
    val data by model.controllerList.asFlow().collectAsState(model.controllerList.value)
    // The count is capped to match the rendering limit below: with 13 controllers found, min(10,
    // 13) shows 10.
    Text("已发现控制器个数: " + min(10, data!!.size))

    Spacer(modifier = Modifier.height(5.dp))

    LazyColumn {
        // Every item still gets a lazy slot; the index check below decides whether it draws
        // anything.
        itemsIndexed(items = data!!) { index, item ->
            AnimatedVisibility(visible = true, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                // Items from the eleventh on (index 10 and up) leave an empty slot, so at most ten
                // cards appear.
                if (index < 10) {
                    Card(modifier = Modifier
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 10.dp)
                        .fillMaxWidth()
                        .height(75.dp), colors = CardDefaults.cardColors().copy(containerColor = Color.White)
                    ) {
                        // TopEnd alignment puts the sequence-number text at the card's top-right,
                        // while the Column fills the card with left-aligned rows.
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
                            // The number is shown one-based, so index 0 displays as 1.
                            Text(modifier = Modifier
                                .padding(top = 10.dp)
                                .width(70.dp), text = "序号: " + "${index + 1}")
                            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                TestItem("固件版本号:  ", item.version)
                                TestItem("固件型号:  ", item.iotName)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 扫描设备列表
 * @param model 模式工厂测试ViewModel
 */
@Composable
private fun ScanTestDeviceList(model: ModelFactoryTestViewModel) {
    // Same observation pattern as the controller list; deviceList must be non-null for the !! uses
    // here and below.
    val data by model.deviceList.asFlow().collectAsState(model.deviceList.value)
    Text("已发现设备数: " + min(10, data!!.size))

    Spacer(modifier = Modifier.height(5.dp))

    LazyColumn {
        itemsIndexed(items = data!!) { index, item ->
            AnimatedVisibility(visible = true, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                if (index < 10) {
                    // A height of 210.dp leaves room for the seven TestItem rows below, compared
                    // with 75.dp for the two rows of a controller card.
                    Card(modifier = Modifier
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 10.dp)
                        .fillMaxWidth()
                        .height(210.dp), colors = CardDefaults.cardColors().copy(containerColor = Color.White)
                    ) {
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
                            Text(modifier = Modifier
                                .padding(top = 10.dp)
                                .width(70.dp), text = "序号: " + "${index + 1}")
                            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                // TestItem takes a String, so each of these item properties is
                                // shown exactly as stored, with no formatting.
                                TestItem("固件版本号:  ", item.version)
                                TestItem("固件型号:  ", item.iotName)
                                TestItem("固件PID:  ", item.pid)
                                TestItem("固件SKU:  ", item.sku)
                                TestItem("固件MAC:  ", item.mac)
                                TestItem("固件是否支持Wi-Fi:  ", item.wifiEnable)
                                TestItem("固件是否支持万级调光:  ", item.millionDimming)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 扫描类型选择器
 * @param model 模式工厂测试ViewModel
 */
@Composable
private fun ScanTypeSelectCard(model: ModelFactoryTestViewModel) {
    Column(modifier = Modifier.height(200.dp).fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

        Spacer(modifier = Modifier.height(50.dp))

        // Setting type 1 or 2 is the only way this screen leaves the selector; MainScreen switches
        // once scanType emits the new value.
        Button(onClick = {
            model.setTestScanType(1)
        }) {
            Text("扫描设备")
        }

        Spacer(modifier = Modifier.height(50.dp))

        Button(onClick = {
            model.setTestScanType(2)
        }) {
            Text("扫描控制器")
        }
    }
}

/**
 * 子项展示UI模板
 * @param key 键
 * @param value 值
 */
@Composable
internal fun TestItem(key: String, value: String) {
    // Key and value sit side by side, separated only by the trailing spaces callers put in the
    // key. The start padding indents each row from the card edge.
    Row(modifier = Modifier.padding(start = 20.dp, top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(key)
        Text(value)
    }
}
