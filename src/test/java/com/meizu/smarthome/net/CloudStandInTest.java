package com.meizu.smarthome.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.AddRoomBean;
import com.meizu.smarthome.bean.AllRoomsBean;
import com.meizu.smarthome.bean.IotCommandResult;
import com.meizu.smarthome.bean.IotDeviceStatusBean;
import com.meizu.smarthome.bean.IotResponse;
import com.meizu.smarthome.bean.SmartHomeResponse;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.UtilContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import cloud.CloudServer;
import retrofit2.HttpException;

/**
 * Sends requests through the app's own NetRequest (Retrofit, converters, base-URL setting) to the
 * cloud stand-in in stubs/cloud and checks what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudStandInTest.TestApp.class)
public class CloudStandInTest {

    private static final String TOKEN = "demo-access-token";
    private static final String LAMP = "03ab0c1d2e3f4a01";

    /** The app class with only the light part of its start-up (no SDKs, no network config updates). */
    public static class TestApp extends SmartHomeApp {
        @Override
        public void onCreate() {
            UtilContext.setContext(this);
            LogUtil.init(this);
            SharedUtil.init();
        }
    }

    @Before
    public void startCloud() throws Exception {
        CloudServer.start(0);
        System.setProperty(NetApiManager.PROP_HOME_URL, CloudServer.homeUrl());
        System.setProperty(NetApiManager.PROP_IOT_URL, CloudServer.iotUrl());
    }

    @After
    public void stopCloud() {
        System.clearProperty(NetApiManager.PROP_HOME_URL);
        System.clearProperty(NetApiManager.PROP_IOT_URL);
        CloudServer.stop();
    }

    @Test
    public void roomListComesBackInTheAppsWrapper() {
        SmartHomeResponse<AllRoomsBean> response = NetRequest.fetchAllRooms(TOKEN).toBlocking().first();
        assertEquals(SmartHomeResponse.CODE_SUCCESS, response.code);
        AllRoomsBean rooms = response.typedValue;
        assertNotNull(rooms);
        assertEquals(3, rooms.rooms.size());
        assertEquals("1,2,3", rooms.order.room);
    }

    @Test
    public void addedRoomIsListed() {
        AddRoomBean added = NetRequest.addRoom(TOKEN, "Study").toBlocking().first();
        assertEquals(200, added.code);
        assertTrue(added.value > 0);
        AllRoomsBean rooms = NetRequest.fetchAllRooms(TOKEN).toBlocking().first().typedValue;
        boolean found = false;
        for (AllRoomsBean.Room room : rooms.rooms) {
            found |= room.roomId == added.value && "Study".equals(room.name);
        }
        assertTrue(found);
        assertTrue(rooms.order.room.startsWith(added.value + ","));
    }

    @Test
    public void unknownTokenIsRefusedWith401() {
        try {
            NetRequest.fetchAllRooms("no-such-token").toBlocking().first();
            fail("expected an HttpException");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
    }

    @Test
    public void deviceCommandChangesTheStateReadBack() {
        IotCommandResult result = NetRequest.iotSetDeviceBrightness(TOKEN, 33, 0, LAMP, "1", null).toBlocking().first();
        assertTrue(result.success);
        assertNotNull(result.data.msgSn);
        result = NetRequest.iotSetDeviceSwitch(TOKEN, false, LAMP, "1", null).toBlocking().first();
        assertTrue(result.success);

        IotResponse<List<IotDeviceStatusBean>> state =
                NetRequest.iotQueryDevicesStatus(TOKEN, Collections.singletonList(LAMP)).toBlocking().first();
        assertTrue(state.success);
        IotDeviceStatusBean lamp = state.typedValue.get(0);
        assertEquals(LAMP, lamp.deviceId);
        assertEquals(200, lamp.code);
        assertEquals("33", property(lamp, "brightness"));
        assertEquals("0", property(lamp, "powerState"));
        assertFalse(property(lamp, "latestSyncTimestamp").isEmpty());
    }

    private static String property(IotDeviceStatusBean bean, String key) {
        for (IotDeviceStatusBean.DeviceProperty p : bean.properties) {
            if (key.equals(p.key)) {
                return p.value;
            }
        }
        return null;
    }
}
