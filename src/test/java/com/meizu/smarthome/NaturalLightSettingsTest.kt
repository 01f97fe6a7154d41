package com.meizu.smarthome

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cloud.CloudServer
import cloud.CloudState
import com.google.gson.JsonObject
import com.meizu.smarthome.compose.ComposeActivity
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * The natural-light lamp's sleep-aid and wake-up rows (LIGHT_SLEEP_AID, LIGHT_WAKE_UP) and its wall
 * state switch, signed in;
 * the account holds one such lamp (a floor lamp of the 25b1 product) for these tests.
 */
@RunWith(RobolectricTestRunner::class)
class NaturalLightSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var main: ActivityController<MainActivity>
    private lateinit var screen: SettingScreen

    @Before
    fun setUp() {
        AppStarter.useCloudStandIn()
        AppStarter.forgetEarlierRuns()
        val cloud = CloudServer.state()
        // deepCopy keeps config 106 untouched; the copy's id 112 is what the lamp's productId
        // points to below.
        val product = CloudState.find(cloud.arr("deviceConfigs"), "id", "106").deepCopy()
        product.addProperty("id", "112")
        product.addProperty("iotName", "25b1")
        product.addProperty("fwIotName", "25b1")
        cloud.arr("deviceConfigs").add(product)
        // Device 1008 is only a template: its copy becomes device 1108, the id the settings screen
        // is opened for, and its serial equals LAMP.
        val lamp = cloud.device("1008").deepCopy()
        lamp.addProperty("deviceId", "1108")
        lamp.addProperty("serial", "mesh_group_108")
        lamp.addProperty("iotName", "25b1")
        lamp.addProperty("productId", "112")
        lamp.addProperty("deviceName", "自然光灯")
        cloud.arr("devices").add(lamp)
        cloud.root.addProperty("deviceOrder", CloudState.str(cloud.root, "deviceOrder") + ",1108")
        // The lamp's state is cloned from mesh_group_4 and stored under LAMP, the key Pages.cloud
        // reads in each test.
        val state = cloud.iot("mesh_group_4").deepCopy()
        state.getAsJsonArray("devices")[0].asJsonObject.addProperty("deviceId", "03ab0c1d2e3f4a17")
        val info = JsonObject()
        // Every flag but up_on starts at "0", so a test's wait for aidOn, wkOn or sw_led to read
        // "1" can pass only after its tap has changed the stored state.
        for (key in listOf("up_on", "down_on", "aidOn", "wkOn", "sw_led")) {
            info.addProperty(key, if (key == "up_on") "1" else "0")
        }
        state.add("deviceInfo", info)
        cloud.obj("iotStates").add(LAMP, state)
        main = AppStarter.signIn(compose)
        screen = SettingScreen.open(main, "1108")
    }

    @After
    fun tearDown() {
        Pages.closeAll()
        screen.close()
        main.pause().stop().destroy()
        CloudServer.stop()
        AppStarter.endProcess()
    }

    private fun text(id: Int) = main.get().getString(id)

    @Test
    fun sleepAidRowOpensItsPageAndTurnsItOn() {
        screen.tap(R.string.txt_sleep_aid)
        Pages.keep(AppStarter.openStarted(ComposeActivity::class.java))
        Pages.shot("light-sleep-aid")
        Pages.tap(compose, text(R.string.txt_sleep_aid))
        AppStarter.waitFor { Pages.cloud(LAMP, "aidOn") == "1" }
    }

    @Test
    fun wakeUpRowOpensItsPageAndTurnsItOn() {
        screen.tap(R.string.txt_wake_up)
        Pages.keep(AppStarter.openStarted(ComposeActivity::class.java))
        Pages.shot("light-wake-up")
        Pages.tap(compose, text(R.string.txt_wake_up))
        AppStarter.waitFor { Pages.cloud(LAMP, "wkOn") == "1" }
    }

    @Test
    fun wallStateRowSetsTheLamp() {
        screen.tap(R.string.txt_wall_state_switch)
        // This row opens no page: the tap on the settings screen alone must turn sw_led to "1".
        AppStarter.waitFor { Pages.cloud(LAMP, "sw_led") == "1" }
    }

    companion object {
        private const val LAMP = "mesh_group_108"
    }
}
