package com.meizu.smarthome.repository

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.meizu.smarthome.AppStarter
import com.meizu.smarthome.compose.biz.timing.Timing
import com.meizu.smarthome.compose.biz.timing.TimingActionType
import com.meizu.smarthome.compose.biz.timing.TimingFunctionType
import com.meizu.smarthome.manager.AccountStore
import com.meizu.smarthome.manager.DeviceManager
import cloud.CloudServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A Wi-Fi socket's schedule: a timing saved through TimingRepository is read back from the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class TimingRepositoryTest {
    private val socket = "1002" // the stand-in's seed socket (S01P, not a mesh light)

    @Before
    fun setUp() {
        AppStarter.useCloudStandIn()
        AppStarter.forgetEarlierRuns()
        val context = ApplicationProvider.getApplicationContext<Context>()
        AccountStore.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false)
        var fetched: Boolean? = null
        DeviceManager.fetchAllDevices { ok, _ -> fetched = ok }
        waitFor { fetched != null }
        assertEquals(true, fetched)
        // As the device page does before its schedule opens: the devices' state is read.
        var status: Map<String, *>? = null
        DeviceManager.fetchAllDevicesStatus { status = it }
        waitFor { status != null }
    }

    @After
    fun tearDown() {
        CloudServer.stop()
        AppStarter.endProcess()
    }

    /** Results come through the main thread, so it keeps running while the worker threads answer. */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 2000) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        throw AssertionError("no answer")
    }

    private fun <T> await(block: suspend () -> T): T {
        val result: Deferred<T> = CoroutineScope(Dispatchers.Unconfined).async { block() }
        waitFor { result.isCompleted }
        @Suppress("OPT_IN_USAGE")
        return result.getCompleted()
    }

    @Test
    fun savedTimingIsReadBack() {
        val timing = Timing(
            id = 0, openHour = 8, openMin = 15, closeHour = 23, closeMin = 30, weekdayFlag = 0x41,
            action = TimingActionType.OPEN_AND_CLOSE, funcType = TimingFunctionType.OUTLET
        )
        assertTrue(await { TimingRepository.addOrUpdateTiming(socket, timing, true) })

        val timings = await { TimingRepository.loadTimingInfo(socket) }
        assertEquals(1, timings.size)
        val read = timings[0]
        assertTrue("the cloud gave the new timing an id", read.id > 0)
        assertEquals(timing.copy(id = read.id), read)
    }

    /** The bedside lamp (T25N) keeps its timings itself: a deleted one is deleted on the lamp. */
    @Test
    fun bedsideLampTimingIsDeletedOnTheLamp() {
        val lamp = "1006"
        val timing = Timing(
            id = 0, openHour = 8, openMin = 0, closeHour = 0, closeMin = 0, weekdayFlag = 0x1f,
            action = TimingActionType.OPEN, funcType = TimingFunctionType.LIGHT
        )
        assertTrue(await { TimingRepository.addOrUpdateTiming(lamp, timing, true) })
        val id = CloudServer.state().obj("schedules").getAsJsonArray("03ab0c1d2e3f4a05")[0].asJsonObject.get("id").asInt

        assertTrue(await { TimingRepository.deleteTiming(lamp, listOf(id.toLong())) })
        // The lamp's property 69: op 02, the count of ids, then each id's byte.
        val report = CloudServer.state().iot("mesh_group_2").getAsJsonObject("properties").getAsJsonObject("peneMeshInfo")
        assertEquals("0201%02x".format(id), report.get("69").asString)
    }
}
