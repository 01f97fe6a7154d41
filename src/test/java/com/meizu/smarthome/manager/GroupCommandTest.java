/*
 * Sends timer commands through TimerManager and a charging-light command through
 * LightDeviceManager to the in-process CloudServer. It then reads each device's state back with a
 * fresh fetchDeviceStatus instead of the cache. setUp signs in, fetches the product catalogue and
 * the device list at the same time, then the status of all devices. Each step is waited for by
 * pumping the main looper. await turns any call that reports through an Action1<Integer> into a
 * blocking call that returns that code.
 */
package com.meizu.smarthome.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.meizu.smarthome.AppStarter;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.status.BedsideLightDeviceStatus;
import com.meizu.smarthome.bean.status.TimerState;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.device.LightDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/** Commands sent to a mesh group through the cloud (group/command.do), and the state read back from it. */
@RunWith(RobolectricTestRunner.class)
public class GroupCommandTest {
    private static final String LIGHT_GROUP = "1004"; // the seed's ceiling light group
    private static final String BEDSIDE_LAMP = "1006";

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        Context context = ApplicationProvider.getApplicationContext();
        AccountStore.INSTANCE.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false);
        AtomicReference<Boolean> configs = new AtomicReference<>();
        DeviceConfigLoader.fetchAll((ok, list) -> configs.set(ok));
        AtomicReference<Boolean> fetched = new AtomicReference<>();
        DeviceManager.fetchAllDevices((ok, devices) -> fetched.set(ok));
        waitFor(() -> configs.get() != null && fetched.get() != null);
        AtomicReference<Map<String, DeviceStatus>> status = new AtomicReference<>();
        DeviceManager.fetchAllDevicesStatus(status::set);
        waitFor(() -> status.get() != null);
    }

    @After
    public void tearDown() throws Exception {
        CloudServer.stop();
        AppStarter.endProcess();
    }

    private static void waitFor(BooleanSupplier done) {
        // Stops once done holds, after at most 2000 rounds of 10 ms; the final assert reads the
        // condition once more.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("answered", done.getAsBoolean());
    }

    /**
     * The lambda gets the callback to pass on. So any manager method that ends with an Integer
     * result callback can be awaited, and the first code it reports is returned.
     */
    private static int await(java.util.function.Consumer<rx.functions.Action1<Integer>> call) {
        AtomicReference<Integer> result = new AtomicReference<>();
        call.accept(result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** The state as the cloud reports it now, parsed by the app (not the cached copy). */
    private static DeviceStatus cloudState(String deviceId) {
        AtomicReference<DeviceStatus> status = new AtomicReference<>();
        // The callback's code is ignored and only a non-null status ends the wait, so an answer
        // without a status runs the wait out and fails as "answered".
        DeviceManager.fetchDeviceStatus("", deviceId, (code, s) -> status.set(s));
        waitFor(() -> status.get() != null);
        return status.get();
    }

    @Test
    public void timerPresetsAndCountdownAreReadBack() {
        // Three preset durations are stored and must come back from queryTimer in the same order.
        assertEquals(0, await(cb -> TimerManager.timerSet(LIGHT_GROUP, Arrays.asList(10, 20, 45), cb)));
        AtomicReference<List<Integer>> presets = new AtomicReference<>();
        TimerManager.queryTimer(LIGHT_GROUP, (code, list) -> presets.set(list));
        waitFor(() -> presets.get() != null);
        assertEquals(Arrays.asList(10, 20, 45), presets.get());

        // Starting with 20 minutes is expected to give a timerGear of 20 * 60 = 1200 seconds.
        assertEquals(0, await(cb -> TimerManager.start(LIGHT_GROUP, 20, cb)));
        DeviceStatus started = cloudState(LIGHT_GROUP);
        assertEquals(TimerState.STARTED, started.timerState);
        assertEquals("total seconds", 20 * 60, started.timerGear);
        // timerEndStamp is in seconds, so the clock is divided by 1000. The time left must fall in
        // (1195, 1200], leaving 5 seconds for the round trip.
        long left = started.timerEndStamp - System.currentTimeMillis() / 1000;
        assertTrue("about 20 minutes left: " + left, left > 20 * 60 - 5 && left <= 20 * 60);

        assertEquals(0, await(cb -> TimerManager.pause(LIGHT_GROUP, cb)));
        DeviceStatus paused = cloudState(LIGHT_GROUP);
        assertEquals(TimerState.PAUSED, paused.timerState);
        // While paused, the end stamp minus the pause stamp must still be above 1195 seconds, so
        // pausing right after the start kept nearly the whole 20 minutes.
        assertTrue(paused.timerEndStamp - paused.timerPauseStamp > 20 * 60 - 5);

        assertEquals(0, await(cb -> TimerManager.cancel(LIGHT_GROUP, cb)));
        // After cancel, the group's timer state is FREED.
        assertEquals(TimerState.FREED, cloudState(LIGHT_GROUP).timerState);
    }

    @Test
    public void chargingLightSetThroughTheMeshIsReadBack() {
        // Checks first that the indicator starts on, so turning it off below is a visible change.
        assertTrue(((BedsideLightDeviceStatus) cloudState(BEDSIDE_LAMP)).chargeIndicator);
        assertEquals(0, await(cb -> LightDeviceManager.setChargingLight("test", BEDSIDE_LAMP, false, false, cb)));
        BedsideLightDeviceStatus read = (BedsideLightDeviceStatus) cloudState(BEDSIDE_LAMP);
        assertFalse(read.chargeIndicator);
        // The battery reading stays 100, so the command changed the indicator and left the rest of
        // the lamp's state alone.
        assertEquals("battery unchanged", 100, read.battery);
    }
}
