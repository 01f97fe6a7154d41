/*
 * Gives Java callers static entry points for analytics events through @JvmStatic, and forwards
 * some of them to Reporter. IR SDK init, pairing start, pairing end and device control calls are
 * passed on. The object keeps only the application instance taken from SmartHomeApp when it is
 * first loaded.
 */
package com.meizu.smarthome.report

import com.meizu.smarthome.SmartHomeApp
import kotlin.jvm.JvmStatic

object WelnonexReportProxy {
    private val _context = SmartHomeApp.getApp()

    @JvmStatic
    fun onActionInitIrSdk(source: String) {
        Reporter.onActionInitIrSdk(source)
    }

    @JvmStatic
    fun onActionUserActive(bizId: String) {

    }

    @JvmStatic
    fun onActionUserRegister(bizId: String) {

    }

    @JvmStatic
    fun onActionPairStart(
        bizId: String,
        deviceNum: Int,
        iotName: String,
        deviceIds: List<String>,
        skuIds: List<String>,
        fwVersions: List<String>,
        pairMode: String
    ) {
        // Passes all seven arguments through unchanged and in the same order.
        Reporter.onActionPairStart(
            bizId, deviceNum, iotName, deviceIds, skuIds, fwVersions, pairMode
        )
    }

    @JvmStatic
    fun onActionPairEnd(
        bizId: String,
        deviceNum: Int,
        iotName: String,
        deviceIds: List<String>,
        skuIds: List<String>,
        fwVersions: List<String>,
        gatewayIotName: String,
        gatewayMac: String,
        gatewayFwVersion: String,
        pairResult: Boolean,
        timeSpent: Long,
        pairFailReason: Int
    ) {
        // All twelve arguments go through in order, so a change to this parameter list must match
        // Reporter's signature.
        Reporter.onActionPairEnd(
            bizId, deviceNum, iotName, deviceIds, skuIds, fwVersions, gatewayIotName, gatewayMac,
            gatewayFwVersion, pairResult, timeSpent, pairFailReason
        )
    }

    @JvmStatic
    fun onActionBleConnected(
        bizId: String,
        iotName: String,
        deviceId: String,
        skuId: String,
        fwVersion: String
    ) {

    }

    @JvmStatic
    fun onActionBleConnectFailed(
        bizId: String,
        iotName: String,
        deviceId: String,
        skuId: String,
        fwVersion: String
    ) {

    }

    @JvmStatic
    fun onActionDeviceControl(
        iotName: String,
        deviceId: String,
        skuId: String,
        action: DeviceControlAction
    ) {
        // Only the IoT name and the action are forwarded to Reporter.
        Reporter.onActionDeviceControl(iotName, action)
    }
}
