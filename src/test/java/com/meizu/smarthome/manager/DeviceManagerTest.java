/*
 * Checks three things about DeviceManager: its device list order, the state parsed for each device
 * model, and its mesh address check. The network tests sign in, then fetch from the in-process
 * CloudServer. They load the product catalogue and device list, then the status of all devices,
 * and finally read DeviceManager's cache. Answers arrive as callbacks on the main looper, so every
 * wait runs that looper. The mesh address test only builds MeshNode lists and calls
 * checkMeshAddress, so it needs no sign-in.
 */
package com.meizu.smarthome.manager;

import static org.junit.Assert.assertArrayEquals;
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
import com.meizu.smarthome.bean.MeshNode;
import com.meizu.smarthome.bean.status.BedsideLightDeviceStatus;
import com.meizu.smarthome.bean.status.BodySensorStatus;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.bean.status.DoorSensorStatus;
import com.meizu.smarthome.bean.status.FanLightDeviceStatus;
import com.meizu.smarthome.bean.status.FloorTaskLampDeviceStatus;
import com.meizu.smarthome.bean.status.GatewayDeviceStatus;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.bean.status.OutletDeviceStatus;
import com.meizu.smarthome.bean.status.SwitchDeviceStatus;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.loader.DeviceConfigLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** DeviceManager's device list, fetched from the cloud stand-in (stubs/cloud) by a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    // The stand-in's seed account and its device order.
    private static final List<String> SEED_ORDER = Arrays.asList("1001", "1002", "1003", "1004", "1005",
            "1006", "1007", "1008", "1009", "1010", "1011", "1012", "1013");

    @Before
    public void setUp() throws Exception {
        // setUp does not sign in; each test that talks to the server signs in itself, so the mesh
        // test runs with no account.
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        CloudServer.stop();
        AppStarter.endProcess();
    }

    @Test
    public void fetchedDevicesAreListedInTheCloudsOrder() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AccountStore.INSTANCE.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false);

        // A latch counts the single answer; await(10 ms) both paces the loop and returns early
        // once the callback has counted down.
        CountDownLatch fetched = new CountDownLatch(1);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        AtomicReference<List<DeviceInfo>> list = new AtomicReference<>();
        DeviceManager.fetchAllDevices((success, devices) -> {
            ok.set(success);
            list.set(devices);
            fetched.countDown();
        });
        // The answer is posted to the main thread.
        for (int i = 0; i < 2000 && fetched.getCount() > 0; i++) {
            // Each round runs the queued main-looper tasks first, since that is where the callback
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
            fetched.await(10, TimeUnit.MILLISECONDS);
        }
        // A count of 0 shows that the callback came at all, before its contents are checked, so a
        // timeout fails with this message rather than a null value below.
        assertEquals("fetchAllDevices answered", 0, fetched.getCount());
        assertEquals(Boolean.TRUE, ok.get());
        // Comparing the full id list makes any change in order or membership fail, not just a
        // missing device.
        assertEquals(SEED_ORDER, ids(list.get()));
        // The first device's name must come through exactly as the server stores it; the expected
        // string is written as Unicode escapes.
        assertEquals("\u5438\u9876\u706f", list.get().get(0).deviceName);

        // The cache read afterwards holds the same devices (the answer comes on the main thread).
        AtomicReference<List<DeviceInfo>> cached = new AtomicReference<>();
        // getAllDevices answers from the cache that fetchAllDevices filled, so this checks that
        // the fetch stored what it returned.
        DeviceManager.getAllDevices(cached::set);
        for (int i = 0; i < 2000 && cached.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("getAllDevices answered", cached.get());
        assertEquals(SEED_ORDER, ids(cached.get()));
    }

    /** Each device type the app controls is listed with its type, and its state is read by that type's parser. */
    @Test
    public void eachTypeIsListedAndItsStateParsed() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AccountStore.INSTANCE.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false);
        AtomicReference<Boolean> configs = new AtomicReference<>();
        // The catalogue and the device list are fetched at the same time; the wait below holds
        // until both callbacks have answered. getByDeviceInfo and getByIotType below rely on the
        // catalogue.
        DeviceConfigLoader.fetchAll((ok, list) -> configs.set(ok));
        AtomicReference<List<DeviceInfo>> list = new AtomicReference<>();
        DeviceManager.fetchAllDevices((ok, devices) -> list.set(devices));
        waitFor(() -> configs.get() != null && list.get() != null);
        AtomicReference<Map<String, DeviceStatus>> status = new AtomicReference<>();
        // The status fetch starts only once the device list is in, so the statuses belong to
        // devices already cached.
        DeviceManager.fetchAllDevicesStatus(status::set);
        waitFor(() -> status.get() != null);
        AtomicReference<List<DeviceInfo>> cached = new AtomicReference<>();
        DeviceManager.getAllDevices(cached::set);
        waitFor(() -> cached.get() != null);

        // putIfAbsent keeps the first device of each model in list order, so every type-based
        // check below reads that first device. For example, with two devices of one model, the
        // earlier one in the list is checked.
        Map<DeviceModel, DeviceInfo> byType = new EnumMap<>(DeviceModel.class);
        for (DeviceInfo d : cached.get()) {
            byType.putIfAbsent(d.deviceModel, d);
            // IR remote devices are exempt from the state, online and product checks; every other
            // device must have all three.
            if (!d.isIrRemote) {
                assertNotNull(d.deviceName + " state", d.status);
                assertTrue(d.deviceName + " online", d.status.connectState);
                assertNotNull(d.deviceName + " product", DeviceConfigLoader.getByDeviceInfo(d));
            }
        }
        // The models found must equal every model except UNKNOWN. So the account lists at least
        // one device of each model, and no device is parsed as UNKNOWN.
        EnumSet<DeviceModel> all = EnumSet.allOf(DeviceModel.class);
        all.remove(DeviceModel.UNKNOWN);
        assertEquals(all, byType.keySet());

        // Device 1004 is looked up by id because the type map might hold a different device of the
        // same model.
        DeviceStatus lightGroup = byId(cached.get(), "1004").status;
        assertArrayEquals("gears", new int[]{20, 50, 80}, lightGroup.temperatureGears);
        assertEquals("light schedule", "1", lightGroup.schId);
        assertTrue("light group bound to the gateway", lightGroup.hasBindGateway);
        assertEquals("remote bound to the light", 1, lightGroup.rcList.size());
        // Each cast to a concrete status class checks that the parser chosen for the model built
        // that class; a wrong parser would throw ClassCastException here.
        assertEquals("outlet schedule", "1", ((OutletDeviceStatus) byType.get(DeviceModel.OUTLET).status).schId);
        assertTrue(((BedsideLightDeviceStatus) byId(cached.get(), "1006").status).chargeIndicator);
        assertEquals(3, ((FanLightDeviceStatus) byType.get(DeviceModel.FAN_LIGHT).status).fanGear);
        assertTrue(((FloorTaskLampDeviceStatus) byType.get(DeviceModel.UP_DOWN_LIGHT).status).upperLightOn);
        assertEquals(60, ((CurtainDeviceStatus) byType.get(DeviceModel.CURTAIN).status).progress);
        HeaterDeviceStatus heater = (HeaterDeviceStatus) byType.get(DeviceModel.HEATER).status;
        assertEquals("wind: hot, auto", HeaterDeviceStatus.WIND_HOT_AUTO, heater.windGear);
        assertEquals("temperature", 40, heater.autoTemperature);
        SwitchDeviceStatus wallSwitch = (SwitchDeviceStatus) byType.get(DeviceModel.SWITCH).status;
        assertEquals(3, wallSwitch.panelInfo.size());
        assertTrue("key 1 relay on", wallSwitch.panelInfo.get(0).isRelay());
        // getSwitchCount gets 3 from the switch device, matching the three panelInfo entries
        // checked above.
        assertEquals(3, SmartSwitchManager.getSwitchCount(byType.get(DeviceModel.SWITCH)));
        assertFalse(((DoorSensorStatus) byType.get(DeviceModel.DOOR_SENSOR).status).doorOpen);
        assertTrue(((BodySensorStatus) byType.get(DeviceModel.BODY_SENSOR).status).activated);
        GatewayDeviceStatus gateway = (GatewayDeviceStatus) byType.get(DeviceModel.GATEWAY).status;
        assertTrue("Matter", gateway.isMatterEnable);
        assertTrue("timing", gateway.isTimingEnable);
        assertEquals(1, gateway.fabricList.size());
        // The gateway lists its devices by IoT id, so the switch's iotDeviceId is looked for, not
        // its deviceId.
        assertTrue(gateway.subDeviceList.contains(byType.get(DeviceModel.SWITCH).iotDeviceId));
        assertEquals("the gateway its devices are bound to", lightGroup.gatewayDeviceId, gateway.deviceId);

        // A scanned three-key switch (advert pid+sku 881300, sub-type 3) finds its product as the scan list looks it up.
        waitFor(() -> !DeviceConfigLoader.findIotNameByPidSku("881300").isEmpty());
        // Read only after the wait above has seen a non-empty name for the same pid+sku.
        String iotName = DeviceConfigLoader.findIotNameByPidSku("881300");
        // The catalogue entry found from the scan data must be the same product the listed switch
        // device carries.
        assertEquals(byType.get(DeviceModel.SWITCH).productId, DeviceConfigLoader.getByIotType("1", iotName, "", 3, "881300").id);
    }

    /**
     * Linear scan that returns the first device with the id, or fails naming the id if none
     * matches.
     */
    private static DeviceInfo byId(List<DeviceInfo> devices, String id) {
        for (DeviceInfo d : devices) {
            if (id.equals(d.deviceId)) {
                return d;
            }
        }
        throw new AssertionError("no device " + id);
    }

    /** Results come through the main thread, so it keeps running while the worker threads answer. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The loop stops as soon as the condition holds, with at most 2000 rounds of about 10 ms
        // each.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is read once more, so an answer that arrives during the last round still
        // passes.
        assertTrue("answered", done.getAsBoolean());
    }

    @Test
    public void meshAddressesMustBeDistinctUnicast() {
        // 0x0001 and 0x7FFF are the lowest and highest addresses the test expects to pass, with
        // 0x0102 between them.
        assertTrue(DeviceManager.checkMeshAddress(nodes(0x0001, 0x7FFF, 0x0102)));
        // Two nodes with 0x0005 make the whole list fail, even though each address alone is in
        // range.
        assertFalse("shared address", DeviceManager.checkMeshAddress(nodes(0x0005, 0x0006, 0x0005)));
        // Address 0 fails the list even next to a valid address.
        assertFalse("unassigned", DeviceManager.checkMeshAddress(nodes(0x0001, 0)));
        // 0x8000 (32768), one past 0x7FFF, is expected to fail.
        assertFalse("group range", DeviceManager.checkMeshAddress(nodes(0x8000)));
        // An empty list fails, so at least one node is required.
        assertFalse("no nodes", DeviceManager.checkMeshAddress(new ArrayList<>()));
    }

    private static List<MeshNode> nodes(long... addresses) {
        List<MeshNode> out = new ArrayList<>();
        for (long address : addresses) {
            MeshNode node = new MeshNode();
            // Serial numbers "sn0", "sn1", ... come from the list size, so they never repeat and
            // only the addresses can.
            node.sn = "sn" + out.size();
            node.info.address = address;
            out.add(node);
        }
        return out;
    }

    private static List<String> ids(List<DeviceInfo> devices) {
        List<String> out = new ArrayList<>();
        for (DeviceInfo d : devices) {
            out.add(d.deviceId);
        }
        return out;
    }
}
