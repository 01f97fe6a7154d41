/*
 * Holds the factory-test screen's state: the active scan kind and the lists of found devices and
 * controllers. setTestScanType records the kind and starts the matching MzIot test scan. Its
 * callbacks turn each hit into a TestDevice or TestController and append it to a list exposed
 * read-only as LiveData.
 */
package com.meizu.smarthome.test

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.meizu.smarthome.iot.MzIot
import com.meizu.smarthome.iot.common.IMzScanCallback
import com.meizu.smarthome.iot.scan.MzBleDevice
import com.meizu.smarthome.iot.scan.MzController
import com.meizu.smarthome.util.LogUtil

class ModelFactoryTestViewModel : ViewModel() {

    companion object {
        private const val TAG = "SM_ModelFactoryTestViewModel"

        /**
         * Scan kinds for setTestScanType; SCAN_TYPE_UNKNOWN is the initial value and starts no
         * scan.
         */
        const val SCAN_TYPE_UNKNOWN = -1
        const val SCAN_TYPE_DEVICE = 1
        const val SCAN_TYPE_CONTROLLER = 2
    }

    // 当前扫描类型状态
    private val _scanType = MutableLiveData(SCAN_TYPE_UNKNOWN)
    val scanType: LiveData<Int> = _scanType

    /**
     * Both lists start empty and are only replaced with non-null lists, which the !! reads in
     * addDevice and addController rely on.
     */
    private val _deviceList = MutableLiveData<List<TestDevice>>(emptyList())
    val deviceList: LiveData<List<TestDevice>> = _deviceList
    private val _controllerList = MutableLiveData<List<TestController>>(emptyList())
    val controllerList: LiveData<List<TestController>> = _controllerList

    /**
     * Appends, then sorts by rssi from strongest to weakest; e.g. existing -40, -70 plus -55 gives
     * -40, -55, -70. A repeated report adds another entry.
     */
    fun addDevice(device: TestDevice) {
        // 根据rssi信号强度从强到弱排列
        _deviceList.value = (_deviceList.value!! + device).sortedWith { p0, p1 -> p1.rssi.compareTo(p0.rssi) }
    }

    /**
     * Appends in arrival order with no sorting.
     */
    fun addController(controller: TestController) {
        _controllerList.value = (_controllerList.value!! + controller)
    }

    /**
     * Ends MzIot scanning when the ViewModel is cleared.
     */
    override fun onCleared() {
        MzIot.stopScan()
        super.onCleared()
    }

    /**
     * Publishes the type before any scan starts; a type other than DEVICE or CONTROLLER only
     * updates scanType.
     */
    fun setTestScanType(type: Int) {
        _scanType.value = type
        when (type) {
            SCAN_TYPE_DEVICE -> {
                LogUtil.i(TAG, "start scan test device.")
                MzIot.startScanForTest(this, object : IMzScanCallback {
                    override fun onDeviceFound(mzDevice: MzBleDevice) {
                        // Only mesh-enabled devices are kept; provisioned is always 否, and the two
                        // flags become 是/否 text.
                        if (mzDevice.isMeshEnable) {
                            val testDevice =
                                TestDevice(
                                    version = mzDevice.version,
                                    iotName = mzDevice.iotName,
                                    pid = mzDevice.pid,
                                    sku = mzDevice.sku,
                                    mac = mzDevice.bleMac,
                                    provisioned = "否",
                                    wifiEnable = if (mzDevice.isWifiEnable) "是" else "否",
                                    millionDimming = if (mzDevice.isMillionDimmingEnable) "是" else "否",
                                    rssi = mzDevice.rssi,
                                )
                            addDevice(testDevice)
                        }
                    }

                    // A timeout changes neither the list nor scanType.
                    override fun onTimeout() {}
                })
            }

            SCAN_TYPE_CONTROLLER -> {
                LogUtil.i(TAG, "start scan test controller.")
                MzIot.startScanForTestController(this, object : IMzScanCallback {
                    override fun onControllerFound(c: MzController) {
                        // The controller's model is stored as its iotName.
                        val element =
                            TestController(version = c.version, iotName = c.model)
                        addController(element)
                    }

                    override fun onTimeout() {}
                })
            }
        }
    }
}
