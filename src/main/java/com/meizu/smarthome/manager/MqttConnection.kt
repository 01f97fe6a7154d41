/*
 * Sets up one MQTT session for the signed-in account and keeps its device subscriptions current.
 * createMqttConnection fetches the MQTT config, AES-decrypts its access and secret keys with a key
 * from NativeLib, then loads all devices, drops IR remotes and connects with their IoT ids. The
 * shared connected flag makes later calls return early once a connect has been issued. When the
 * config arrives, a local broadcast receiver is also registered so each device-list change
 * resubscribes the current ids.
 */
package com.meizu.smarthome.manager

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.welnonex.smarthome.mqtt.MqttClient
import com.welnonex.smarthome.mqtt.MqttMessageListener
import com.welnonex.smarthome.mqtt.NativeLib
import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.util.DeviceUtil
import com.meizu.smarthome.util.HexUtil
import com.meizu.smarthome.util.LogUtil
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object MqttConnection {

    private const val TAG = "SM_MqttConnection"
    /**
     * Set only when a connect call is issued and never cleared here, so later calls do nothing.
     */
    private var connected = false
    /**
     * Kept so a later config callback can unregister the old receiver before adding a new one,
     * which prevents duplicate resubscriptions.
     */
    private var deviceListReceiver: BroadcastReceiver? = null

    /**
     * 使用AES解密iot私钥
     */
    @SuppressLint("GetInstance")
    private fun decrypt(content: String, key: String): String? {
        try {
            //直接将如上内容解密
            val decryptKey = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), "AES")
            val decryptCipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            //设置为解密模式
            decryptCipher.init(Cipher.DECRYPT_MODE, decryptKey)
            //执行解密操作
            val result = decryptCipher.doFinal(HexUtil.decodeHex(content))
            return String(result, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            LogUtil.w(TAG, "aes解密失败,content[{}],charset[{}],key[{}] ")
        }
        // Any failure, such as bad hex, a wrong key or bad padding, returns null, and the caller
        // then stops.
        return null
    }


    fun createMqttConnection(context: Context) {
        if (connected) {
            return
        }
        val iotAppId: String = AccountStore.getBizId()
        if (TextUtils.isEmpty(iotAppId)) {
            return
        }
        val phoneId = DeviceUtil.getPhoneId()
        // Every "lip_" is removed, so "lip_123" becomes "123".
        val tenantId = iotAppId.replace("lip_", "")
        DeviceManager.iotQueryMqttConfig { resultCode, data ->
            if(data == null){
                return@iotQueryMqttConfig
            }
            val accessKey = decrypt(data.accessKey, NativeLib().stringFromJNI())
            val secretKey = decrypt(data.secretKey, NativeLib().stringFromJNI())
            LogUtil.i(TAG, "accessKey decrypted = ${accessKey != null}, secretKey decrypted = ${secretKey != null}")
            // Both keys are needed, so one failed decryption stops the setup.
            if (accessKey == null || secretKey == null) {
                return@iotQueryMqttConfig
            }
            DeviceManager.getAllDevices {
                val list: List<DeviceInfo> = it.filter { device -> !device.isIrRemote }
                val deviceIds: List<String> = list.map { device -> device.iotDeviceId }
                // With no non-IR devices, no connect happens and connected stays false, so a later
                // call retries.
                if (deviceIds.isNotEmpty()) {
                    connected = true
                    MqttClient.connect(
                        accessKey,
                        secretKey,
                        deviceIds,
                        phoneId!!,
                        tenantId,
                        (object : MqttMessageListener {
                            override fun onReceive(topic: String, payload: String) {
                                DeviceManager.onHandleDeviseStatusChange(topic, payload)
                            }
                        }))
                }
            }

            // 当我们添加家庭设备的时候，动态订阅mqtt
            val intentFilter = IntentFilter("com.meizu.smarthome.action.DEVICE_LIST_CHANGED")
            deviceListReceiver?.let { LocalBroadcastManager.getInstance(context).unregisterReceiver(it) }
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    LogUtil.i(TAG, "createMqttConnection onReceive")
                    DeviceManager.getAllDevices {
                        val list: List<DeviceInfo> = it.filter { device -> !device.isIrRemote }
                        val deviceIds: List<String> = list.map { device -> device.iotDeviceId }
                        if (deviceIds.isNotEmpty()) {
                            // The whole current list is sent on each change, not just the added
                            // devices.
                            MqttClient.subscribeDevices(tenantId, deviceIds)
                        }
                    }
                }
            }
            deviceListReceiver = receiver
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter)
        }
    }


}
