/*
 * Sends a light's on/off command through DeviceManager to the in-process CloudServer, then checks
 * the result code, the app's cached state and the property the server holds. Each test first needs
 * what setUp does, in this order: sign in, fetch the device list, then fetch the status of every
 * device, so the command finds the light and its state already cached. Every answer comes back as
 * a callback on the main looper. Each wait therefore runs that looper through waitFor. tearDown
 * stops the server and calls AppStarter.endProcess after every test.
 */
package com.meizu.smarthome.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.meizu.smarthome.AppStarter;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/** The on/off switch of a light as the control screens send it, against the cloud stand-in (stubs/cloud). */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private static final String LIGHT = "1001"; // the seed ceiling light, switched on
    /**
     * The same light as LIGHT, under the key the server's state uses, so the tests can read its
     * properties directly after sending a command by device id.
     */
    private static final String LIGHT_IOT_ID = "03ab0c1d2e3f4a01";

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        Context context = ApplicationProvider.getApplicationContext();
        // Signing in comes first because every fetch and command below runs as this account.
        AccountStore.INSTANCE.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false);
        AtomicReference<Boolean> fetched = new AtomicReference<>();
        // The status fetch below needs the device list in place, so this fetch must finish first.
        // The assert stops the run here if the list failed, rather than letting a later check fail
        // on a missing device.
        DeviceManager.fetchAllDevices((ok, devices) -> fetched.set(ok));
        waitFor(() -> fetched.get() != null);
        assertEquals(Boolean.TRUE, fetched.get());
        // As the device tab does: the devices' state is read before a control screen opens.
        AtomicReference<Map<String, DeviceStatus>> status = new AtomicReference<>();
        DeviceManager.fetchAllDevicesStatus(status::set);
        waitFor(() -> status.get() != null);
    }

    @After
    public void tearDown() throws Exception {
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** Results come through the main thread, so it keeps running while the worker threads answer. */
    private static void waitFor(BooleanSupplier done) {
        // 2000 rounds of a 10 ms sleep cap the wait at about 20 seconds before the test fails with
        // "no answer".
        for (int i = 0; i < 2000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            // Runs every task already queued on the main looper, which is where the callbacks set
            // the references; without this the condition would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer");
    }

    /**
     * Reads the light from DeviceManager's cache through getDeviceInfo and fails at once if it has
     * no parsed status.
     */
    private static DeviceInfo readBack() {
        AtomicReference<DeviceInfo> info = new AtomicReference<>();
        DeviceManager.getDeviceInfo(LIGHT, info::set);
        waitFor(() -> info.get() != null);
        assertNotNull(info.get().status);
        return info.get();
    }

    private static int switchLight(boolean on) {
        AtomicReference<Integer> result = new AtomicReference<>();
        // Blocks until the callback delivers its Integer code; the tests expect 0 when the command
        // is accepted and 7 when the light is offline.
        DeviceManager.setDeviceSwitchStatus("SM_BaseControlActivity", LIGHT, on, result::set);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void switchingOffReachesTheCloudAndTheCachedState() {
        assertEquals(0, switchLight(false));
        assertFalse("cached state", readBack().status.switchOn);
        // The server keeps powerState as a string, so the check compares "0" and not a number.
        assertEquals("0", CloudServer.state().iot(LIGHT_IOT_ID).getAsJsonObject("properties").get("powerState").getAsString());

        // Read fresh from the cloud, the state stays off.
        AtomicReference<Map<String, DeviceStatus>> status = new AtomicReference<>();
        // A fresh status fetch replaces the cached copy with the server's values, so the readBack
        // after it checks the state as read back from the server, not only the app's own write.
        DeviceManager.fetchAllDevicesStatus(status::set);
        waitFor(() -> status.get() != null);
        assertFalse(readBack().status.switchOn);
    }

    @Test
    public void offlineLightAnswersTheOfflineCodeAndKeepsItsState() {
        // The light is marked offline in the server's state before any command is sent.
        CloudServer.state().iot(LIGHT_IOT_ID).addProperty("online", false);
        // DeviceManager's cache lives on from an earlier test in this JVM, so the state is read first.
        boolean before = readBack().status.switchOn;

        // The command asks for the opposite of the current state, so an accepted command would
        // show up as a change in both checks below.
        assertEquals("device offline", 7, switchLight(!before));
        assertEquals("state unchanged", before, readBack().status.switchOn);
        // The server's powerState is still "1", so the refused command never changed the property.
        assertEquals("1", CloudServer.state().iot(LIGHT_IOT_ID).getAsJsonObject("properties").get("powerState").getAsString());
    }
}
