/*
 * Keeps one shared HiveMQ MQTT 3 async connection and hands each received message's topic and
 * UTF-8 payload to a single MqttMessageListener. connect builds a client with signature-based
 * credentials, registers the message handler, tears down any previous client, then connects and
 * subscribes at QoS 2 to one device-state topic per device ID. The fields client, listener and
 * topicRecords are shared by connect, disconnect and subscribeDevices. subscribeDevices only acts
 * after connect has stored a client, and it adds only topics not yet recorded.
 */
package com.welnonex.smarthome.mqtt

import android.util.Log
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client
import java.util.concurrent.TimeUnit

object MqttClient {

    private const val TAG = "MQ_MqttClient"

    private const val ALI_HOST = "mqtt-broker.example"
    private const val PORT = 1883

    private const val MAX_CLIENT_ID_LENGTH = 64
    private const val INSTANCE_ID = "YOUR_INSTANCE_ID"

    private var client: Mqtt3AsyncClient? = null
    private var listener: MqttMessageListener? = null
    private val topicRecords = mutableSetOf<String>()

    fun connect(
        accessKey: String,
        secretKey: String,
        iotDeviceIdList: List<String>,
        phoneId: String,
        bizId: String,
        listener: MqttMessageListener
    ) {
        // The fixed parts of the ID take 19 characters, so once bizId and phoneId together exceed
        // 45 characters the ID is cut to 64, and the cut ID is the one signed below.
        var clientId = "GID_App@@@$bizId-android-$phoneId"
        if (clientId.length > MAX_CLIENT_ID_LENGTH) {
            clientId = clientId.substring(0, MAX_CLIENT_ID_LENGTH)
        }
        val userName = "Signature|$accessKey|${INSTANCE_ID}"
        val password = Tools.macSignature(clientId, secretKey)
        val topicList = iotDeviceIdList.map {
            "Topic_Device_State/$bizId/$it"
        }
        // Recorded here so subscribeDevices later skips these topics.
        topicRecords.addAll(topicList)
        Log.i(TAG, "userName = $userName, password = ******, clientId = $clientId, topicList = $topicList")

        val client = Mqtt3Client.builder()
            .identifier(clientId)
            .serverHost(ALI_HOST)
            .serverPort(PORT)
            .simpleAuth()
            .username(userName)
            .password(password!!.toByteArray())
            .applySimpleAuth()
            .automaticReconnect()
            .initialDelay(1, TimeUnit.SECONDS)
            .maxDelay(32, TimeUnit.SECONDS)
            .applyAutomaticReconnect()
            .addConnectedListener {
                Log.i(TAG, "${it.clientConfig.serverHost}:${it.clientConfig.serverPort}连接成功")
                // Runs on every connect, including automatic reconnects, and subscribes through
                // whichever client the object holds at that moment; it does nothing once
                // disconnect has cleared that client.
                this@MqttClient.client?.let { c ->
                    topicList.forEach { topic ->
                        c.subscribeWith()
                            .topicFilter(topic)
                            .qos(MqttQos.EXACTLY_ONCE)
                            .send()
                    }
                }
            }
            .addDisconnectedListener {
                Log.i(TAG, "${it.clientConfig.serverHost}:${it.clientConfig.serverPort}连接断开：${it.cause.message}，连接状态：${it.clientConfig.state.name}")
            }
            .buildAsync()
            .apply {
                // Registered before connecting so no publish is missed; any exception from
                // decoding or from the listener is caught and only logged.
                publishes(MqttGlobalPublishFilter.ALL) {
                    try {
                        val payload = String(it.payloadAsBytes)
                        val topic = it.topic.toString()
                        Log.i(TAG, "receive $topic, payload：$payload")
                        this@MqttClient.listener?.onReceive(topic, payload)
                    } catch (e: Exception) {
                        Log.e(TAG, "subscribe parse error")
                    }
                }
                // Drop any previous connection before taking over with this client
                this@MqttClient.disconnect()
                // Assigned after disconnect because disconnect clears both listener and client;
                // reversing the order would drop the new ones.
                this@MqttClient.listener = listener
                this@MqttClient.client = this
                // cleanSession(false) asks the broker to keep the session across disconnects;
                // keep-alive is 60 seconds.
                connectWith()
                    .cleanSession(false)
                    .keepAlive(60)
                    .send()
                    .whenComplete { t, u ->
                        if (t != null) {
                            Log.i(TAG, "手动连接成功：$t")
                            topicList.forEach {
                                Log.i(TAG, "topic item = $it")
                                subscribeWith()
                                    .topicFilter(it)
                                    .qos(MqttQos.EXACTLY_ONCE)
                                    .send()
                            }
                        } else if (u != null) {
                            Log.i(TAG, "手动连接失败: ${u.message}")
                        }
                    }
            }
    }

    fun disconnect() {
        // Cleared first so messages arriving while the old client shuts down reach no listener;
        // topicRecords is kept.
        listener = null
        client?.apply {
            disconnect()
                .thenAccept { println("手动断开了连接") }
            // Cleared at once, without waiting for the asynchronous disconnect to finish.
            client = null
        }
    }

    fun subscribeDevices(bizId: String, iotDeviceIdList: List<String>) {
        // Without a client nothing is recorded, so the same topics can still be added after a
        // later connect.
        val client = client ?: return
        val topicList = iotDeviceIdList.map {
            "Topic_Device_State/$bizId/$it"
        }
        topicList.forEach { topic ->
            if (!topicRecords.contains(topic)) {
                topicRecords.add(topic)
                Log.i(TAG, "新增订阅：topic = $topic")
                client.subscribeWith()
                    .topicFilter(topic)
                    .qos(MqttQos.EXACTLY_ONCE)
                    .send()
            }
        }
    }

}
