package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meizu.smarthome.activity.CurtainTripSettingActivity;
import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.activity.OutletPowerDetailActivity;
import com.meizu.smarthome.activity.gateway.SubDeviceListActivity;
import com.meizu.smarthome.activity.sensor.DoorSensorHistoryActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.RoomManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/**
 * Each device type's control screen, opened with the intent its device-tab card starts, its controls
 * tapped and the cloud stand-in's state (stubs/cloud) read back; the screens they open show the
 * device's data. Signed in to the demo account.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        AppStarter.goOnline();
        // A new process: no device known yet (the cache is static; another test's states stay in it).
        DeviceManager.resetDevicesCache(new ArrayList<>());
        AccountStore.INSTANCE.doLogin(ApplicationProvider.getApplicationContext(),
                "demo-refresh-token", "demo-access-token", "10001", false);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> c : mOpened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /**
     * As the app's start and the device tab do before a card is tapped: the product catalogue, the
     * devices, their state and the rooms read.
     */
    private static void loadDevices() {
        AtomicReference<Object> done = new AtomicReference<>();
        DeviceConfigLoader.fetchAll((ok, configs) -> done.set(ok));
        AppStarter.waitFor(() -> done.get() != null);
        done.set(null);
        DeviceManager.fetchAllDevices((ok, devices) -> done.set(ok));
        AppStarter.waitFor(() -> done.get() != null);
        done.set(null);
        DeviceManager.fetchAllDevicesStatus(done::set);
        AppStarter.waitFor(() -> done.get() != null);
        done.set(null);
        RoomManager.fetchAllRooms((ok, rooms) -> done.set(ok));
        AppStarter.waitFor(() -> done.get() != null);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(controller);
        AppStarter.pass(500);
        return controller.get();
    }

    /** The control screen of a device as its card opens it (DeviceTabContainer.onItemClick). */
    private Activity openCard(String deviceId) {
        loadDevices();
        AtomicReference<DeviceInfo> info = new AtomicReference<>();
        DeviceManager.getDeviceInfo(deviceId, info::set);
        AppStarter.waitFor(() -> info.get() != null);
        Activity screen = start(DeviceControlActivity.class,
                DeviceControlActivity.makeIntent(ApplicationProvider.getApplicationContext(), deviceId, info.get().deviceModel));
        AppStarter.waitFor(() -> shows(screen, info.get().deviceName));
        return screen;
    }

    private <T extends Activity> T openNext(Class<T> type) {
        Intent intent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private static boolean shows(Activity activity, String text) {
        AppStarter.pass(50);
        return AppStarter.visibleTexts(AppStarter.screen(activity)).contains(text);
    }

    private static View view(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    private static JsonObject iot(String iotId) {
        return CloudServer.state().iot(iotId);
    }

    /** A property of the device in the cloud, or one of its device-info values. */
    private static String cloud(String iotId, String key) {
        JsonElement e = iot(iotId).getAsJsonObject("properties").get(key);
        if (e == null) {
            e = iot(iotId).getAsJsonObject("deviceInfo").get(key);
        }
        return e == null ? null : e.getAsString();
    }

    /** Commands may wait in the app's queues a while before they go out. */
    private static void waitForCloud(String iotId, String key, String value) {
        AppStarter.waitFor(() -> {
            AppStarter.pass(20);
            return value.equals(cloud(iotId, key));
        });
    }

    private static void drag(View bar, float fromX, float toX) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = bar.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + fromX, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, at[0] + (fromX + toX) / 2, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0] + toX, y, 0));
        AppStarter.pass(500);
    }

    @Test
    public void lightSwitchTurnsTheLightOffAndItsTimerOpens() {
        Activity light = openCard("1001");
        view(light, R.id.device_switch).performClick();
        waitForCloud("03ab0c1d2e3f4a01", "powerState", "0");
        assertTrue(shows(light, light.getString(R.string.device_is_off)));

        view(light, R.id.rl_timer).performClick();
        Activity timer = openNext(com.meizu.smarthome.activity.TimerActivity.class);
        assertTrue(shows(timer, timer.getString(R.string.txt_add_timer)));
    }

    @Test
    public void offlineOutletShowsItAndIgnoresItsSwitch() {
        iot("03ab0c1d2e3f4a02").addProperty("online", false);
        Activity outlet = openCard("1002");
        AppStarter.waitFor(() -> shows(outlet, outlet.getString(R.string.device_offline)));
        View power = view(outlet, R.id.btn_switch);
        assertFalse(power.isEnabled());
        power.performClick();
        AppStarter.pass(1000);
        assertEquals("0", cloud("03ab0c1d2e3f4a02", "powerState"));
    }

    @Test
    public void fanLightsFanSwitchTurnsTheFanOff() {
        Activity fanLight = openCard("1007");
        view(fanLight, R.id.iv_fan_switch).performClick();
        waitForCloud("mesh_group_3", "fanOnOff", "0");
    }

    @Test
    public void floorLampsUpperSwitchTurnsTheUpperLightOff() {
        Activity lamp = openCard("1008");
        view(lamp, R.id.upper_switch).performClick();
        waitForCloud("mesh_group_4", "up_on", "0");
    }

    @Test
    public void curtainOpensAndGoesWhereItIsDragged() {
        Activity curtain = openCard("1009");
        view(curtain, R.id.open).performClick();
        waitForCloud("mesh_group_5", "state", "1");

        // Opening from both sides: a drag on the left half to its edge opens it fully.
        View bar = view(curtain, R.id.control_bar);
        drag(bar, bar.getWidth() / 4f, 0);
        waitForCloud("mesh_group_5", "progress", "100");
    }

    @Test
    public void curtainWithoutATripIsCalibratedFromItsTip() {
        iot("mesh_group_5").getAsJsonObject("properties").addProperty("hasTrip", "0");
        Activity curtain = openCard("1009");
        View tip = view(curtain, R.id.adjust_trip_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertFalse("no position control before a trip is set", view(curtain, R.id.control_bar).isEnabled());

        tip.performClick();
        AppStarter.pass(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppStarter.visibleTexts(dialog.getWindow().getDecorView()).contains(curtain.getString(R.string.txt_trip_setting_note)));
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppStarter.pass(100);
        Activity trip = openNext(CurtainTripSettingActivity.class);
        waitForCloud("mesh_group_5", "adjustTrip", "2");
        assertEquals(View.VISIBLE, view(trip, R.id.layout_init).getVisibility());
    }

    @Test
    public void heaterSwitchTurnsTheHeaterOff() {
        Activity heater = openCard("1010");
        View button = view(heater, R.id.btn_heater_container);
        assertTrue(button.isEnabled());
        button.performClick();
        waitForCloud("mesh_group_6", "switch_state", "0");
    }

    @Test
    public void outletSwitchesOnAndShowsItsPower() {
        Activity outlet = openCard("1002");
        view(outlet, R.id.btn_switch).performClick();
        waitForCloud("03ab0c1d2e3f4a02", "powerState", "1");

        view(outlet, R.id.power_layout).performClick();
        Activity detail = openNext(OutletPowerDetailActivity.class);
        AppStarter.waitFor(() -> shows(detail, "12.5"));
    }

    @Test
    public void wallSwitchKeyTogglesItsRelay() {
        Activity wallSwitch = openCard("1011");
        View key = view(wallSwitch, R.id.sw_k1);
        AppStarter.waitFor(key::isEnabled);
        key.findViewById(R.id.btn).performClick();
        waitForCloud("mesh_group_7", "inaState", "0");
    }

    @Test
    public void doorSensorHistoryListsTheCloudsRecords() {
        Activity sensor = openCard("1012");
        view(sensor, R.id.history).performClick();
        Activity history = openNext(DoorSensorHistoryActivity.class);
        AppStarter.waitFor(() -> shows(history, history.getString(R.string.sensor_door_open)));
        assertTrue(shows(history, history.getString(R.string.sensor_door_close)));
    }

    @Test
    public void bodySensorListsItsRecentRecords() {
        // Records older than 30 days are dropped by the app; these are an hour and a minute old.
        long now = System.currentTimeMillis() / 1000;
        iot("mesh_group_9").add("humanSensorStateList", JsonParser.parseString(
                "[{\"t\":" + (now - 3600) + ",\"v\":\"02\"},{\"t\":" + (now - 60) + ",\"v\":\"00\"}]"));
        Activity sensor = openCard("1013");
        String active = sensor.getString(R.string.txt_active) + ",  " + sensor.getString(R.string.sensor_light_on);
        String still = sensor.getString(R.string.txt_inactive) + ",  " + sensor.getString(R.string.sensor_light_on);
        AppStarter.waitFor(() -> shows(sensor, active));
        assertTrue(shows(sensor, still));
    }

    @Test
    public void gatewayListsTheDevicesBoundToIt() {
        Activity gateway = openCard("1003");
        view(gateway, R.id.v_sub_devices).performClick();
        Activity list = openNext(SubDeviceListActivity.class);
        AppStarter.waitFor(() -> shows(list, "窗帘"));
        assertTrue(shows(list, "灯组"));
    }
}
