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
import com.meizu.smarthome.bean.MeshNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** DeviceManager's device list, fetched from the cloud stand-in (stubs/cloud) by a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    // The stand-in's seed account and its device order.
    private static final List<String> SEED_ORDER = Arrays.asList("1001", "1002", "1003", "1004", "1005");

    @Before
    public void setUp() throws Exception {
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
            shadowOf(Looper.getMainLooper()).idle();
            fetched.await(10, TimeUnit.MILLISECONDS);
        }
        assertEquals("fetchAllDevices answered", 0, fetched.getCount());
        assertEquals(Boolean.TRUE, ok.get());
        assertEquals(SEED_ORDER, ids(list.get()));
        assertEquals("\u5438\u9876\u706f", list.get().get(0).deviceName);

        // The cache read afterwards holds the same devices (the answer comes on the main thread).
        AtomicReference<List<DeviceInfo>> cached = new AtomicReference<>();
        DeviceManager.getAllDevices(cached::set);
        for (int i = 0; i < 2000 && cached.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("getAllDevices answered", cached.get());
        assertEquals(SEED_ORDER, ids(cached.get()));
    }

    @Test
    public void meshAddressesMustBeDistinctUnicast() {
        assertTrue(DeviceManager.checkMeshAddress(nodes(0x0001, 0x7FFF, 0x0102)));
        assertFalse("shared address", DeviceManager.checkMeshAddress(nodes(0x0005, 0x0006, 0x0005)));
        assertFalse("unassigned", DeviceManager.checkMeshAddress(nodes(0x0001, 0)));
        assertFalse("group range", DeviceManager.checkMeshAddress(nodes(0x8000)));
        assertFalse("no nodes", DeviceManager.checkMeshAddress(new ArrayList<>()));
    }

    private static List<MeshNode> nodes(long... addresses) {
        List<MeshNode> out = new ArrayList<>();
        for (long address : addresses) {
            MeshNode node = new MeshNode();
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
