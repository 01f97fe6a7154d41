/*
 * Drives the app's NetRequest builders against a local cloud server, checking a room list, an
 * added room, a refused token and a lamp command whose state is read back. Each test's setup looks
 * the app classes up by name and skips the test if any is absent. It then attaches SmartHomeApp to
 * Robolectric's application, starts the server on a free port and points the two URL properties at
 * it, and teardown undoes both. The send helper finds a static builder reflectively, blocks on its
 * Observable's first item and passes the builder's own exception through.
 */
package com.meizu.smarthome.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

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
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import cloud.CloudServer;
import retrofit2.HttpException;
import rx.Observable;

/**
 * Sends requests through the app's own NetRequest (Retrofit, converters, base-URL setting) to the
 * cloud stand-in in stubs/cloud and checks what comes back.
 * <p>
 * NetRequest, NetApiManager and SmartHomeApp are reached by name; the test is skipped when one of
 * them is not built (build/excluded.txt). The app class is attached by hand over a plain
 * Application, which keeps its SDK start-up out of the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudStandInTest {

    private static final String TOKEN = "demo-access-token";
    private static final String LAMP = "03ab0c1d2e3f4a01";
    private static final String PROP_HOME_URL = "smarthome.homeUrl"; // NetApiManager.PROP_HOME_URL
    /**
     * Property names must match the ones NetApiManager reads, or requests miss the local server.
     */
    private static final String PROP_IOT_URL = "smarthome.iotUrl"; // NetApiManager.PROP_IOT_URL

    /**
     * Set in startCloud; send needs it, so send only works after startCloud has run.
     */
    private Class<?> mNetRequest;

    @Before
    public void startCloud() throws Exception {
        mNetRequest = classOrNull("com.meizu.smarthome.net.NetRequest");
        Class<?> appClass = classOrNull("com.meizu.smarthome.SmartHomeApp");
        // Assume marks the test skipped, not failed, when a class is missing.
        Assume.assumeTrue("NetRequest or SmartHomeApp is not in the build",
                mNetRequest != null && appClass != null && classOrNull("com.meizu.smarthome.net.NetApiManager") != null);
        // SmartHomeApp.getApp() is set in attachBaseContext; NetRequest reaches the app through it.
        Application base = RuntimeEnvironment.getApplication();
        // Built with its no-arg constructor and given only attachBaseContext, so no other app
        // start-up code runs.
        Object app = appClass.getDeclaredConstructor().newInstance();
        // attachBaseContext is protected on ContextWrapper, hence the reflective call with
        // setAccessible.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, base);
        UtilContext.setContext(base);
        LogUtil.init(base);
        SharedUtil.init();

        // Port 0 lets the system pick a free port; homeUrl and iotUrl then carry the real one.
        CloudServer.start(0);
        // Set after start so the URLs include the chosen port.
        System.setProperty(PROP_HOME_URL, CloudServer.homeUrl());
        System.setProperty(PROP_IOT_URL, CloudServer.iotUrl());
    }

    @After
    public void stopCloud() {
        // Cleared so a later test doesn't send to a stopped server.
        System.clearProperty(PROP_HOME_URL);
        System.clearProperty(PROP_IOT_URL);
        CloudServer.stop();
    }

    private static Class<?> classOrNull(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Null rather than an exception, so startCloud can turn a missing class into a skip.
            return null;
        }
    }

    /** Calls the NetRequest builder of that name and arity, subscribes and returns the one answer. */
    @SuppressWarnings("unchecked")
    private <T> T send(String builder, Object... args) throws Exception {
        for (Method m : mNetRequest.getMethods()) {
            // Matches on name and argument count only, and the first public method that fits is
            // used.
            if (m.getName().equals(builder) && m.getParameterCount() == args.length) {
                try {
                    // Invoked with a null receiver, as for a static method; toBlocking().first()
                    // waits for the first item and throws if the stream errors.
                    return ((Observable<T>) m.invoke(null, args)).toBlocking().first();
                } catch (InvocationTargetException e) {
                    // Unwraps reflection's wrapper so a Retrofit HttpException reaches the test's
                    // catch as itself.
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(builder);
    }

    @Test
    public void roomListComesBackInTheAppsWrapper() throws Exception {
        SmartHomeResponse<AllRoomsBean> response = send("fetchAllRooms", TOKEN);
        assertEquals(SmartHomeResponse.CODE_SUCCESS, response.code);
        AllRoomsBean rooms = response.typedValue;
        assertNotNull(rooms);
        assertEquals(3, rooms.rooms.size());
        // The seeded room order is a comma-separated id string.
        assertEquals("1,2,3", rooms.order.room);
    }

    @Test
    public void addedRoomIsListed() throws Exception {
        AddRoomBean added = send("addRoom", TOKEN, "Study");
        assertEquals(200, added.code);
        assertTrue(added.value > 0);
        AllRoomsBean rooms = this.<SmartHomeResponse<AllRoomsBean>>send("fetchAllRooms", TOKEN).typedValue;
        boolean found = false;
        for (AllRoomsBean.Room room : rooms.rooms) {
            // The |= keeps found true once any room has both the new id and the name.
            found |= room.roomId == added.value && "Study".equals(room.name);
        }
        assertTrue(found);
        // The new room comes first in the order; for id 4 the string starts "4,".
        assertTrue(rooms.order.room.startsWith(added.value + ","));
    }

    @Test
    public void unknownTokenIsRefusedWith401() throws Exception {
        try {
            send("fetchAllRooms", "no-such-token");
            fail("expected an HttpException");
        } catch (HttpException e) {
            assertEquals(401, e.code());
        }
    }

    @Test
    public void deviceCommandChangesTheStateReadBack() throws Exception {
        // The first argument, 33, is the brightness read back below.
        IotCommandResult result = send("iotSetDeviceBrightness", TOKEN, 33, 0, LAMP, "1", null);
        assertTrue(result.success);
        assertNotNull(result.data.msgSn);
        // Switching off is read back as powerState "0".
        result = send("iotSetDeviceSwitch", TOKEN, false, LAMP, "1", null);
        assertTrue(result.success);

        IotResponse<List<IotDeviceStatusBean>> state =
                send("iotQueryDevicesStatus", TOKEN, Collections.singletonList(LAMP));
        assertTrue(state.success);
        // Only one id was queried, so the first entry is the lamp.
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
        // Null when the key is absent; assertEquals then fails, though the isEmpty check would
        // throw instead.
        return null;
    }
}
