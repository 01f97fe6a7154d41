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
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.smarthome.activity.CurtainTripSettingActivity;
import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.activity.FAQDetailActivity;
import com.meizu.smarthome.activity.OutletPowerDetailActivity;
import com.meizu.smarthome.activity.gateway.SubDeviceListActivity;
import com.meizu.smarthome.activity.sensor.DoorSensorHistoryActivity;
import com.meizu.smarthome.util.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudServer;
import cloud.CloudState;

/**
 * Each device type's control screen, opened from the launcher start by signing in and tapping the
 * device's card on the device tab, its controls tapped and the cloud stand-in's state (stubs/cloud)
 * read back; the screens they open show the device's data.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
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

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(controller);
        AppStarter.pass(500);
        return controller.get();
    }

    /**
     * Signed in from the launcher start, the device's card tapped on the device tab (scrolled to as
     * a finger would); its control screen opened from the intent the card started.
     */
    private Activity openCard(String deviceId) {
        mMain = AppStarter.signIn(compose);
        mOpened.add(mMain);
        return tapCard(deviceId);
    }

    /** The device's card tapped on the device tab, which is shown: its control screen. */
    private Activity tapCard(String deviceId) {
        RecyclerView list = mMain.get().findViewById(R.id.recycleView);
        String name = CloudState.str(CloudServer.state().device(deviceId), "deviceName");
        AppStarter.waitFor(() -> {
            if (Lists.names(list).contains(name) && Lists.item(list, name).getBottom() <= list.getHeight()) {
                return true;
            }
            list.scrollBy(0, list.getHeight() / 3);
            AppStarter.pass(100);
            return false;
        });
        Lists.settled(list);
        shadowOf((Application) ApplicationProvider.getApplicationContext()).clearNextStartedActivities();
        Lists.tap(list, Lists.item(list, name));
        mMain.pause();
        Activity screen = openNext(DeviceControlActivity.class);
        mMain.stop();
        AppStarter.waitFor(() -> shows(screen, name));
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
    public void lightSwitchTurnsTheLightOff() {
        Activity light = openCard("1001");
        view(light, R.id.device_switch).performClick();
        waitForCloud("03ab0c1d2e3f4a01", "powerState", "0");
        assertTrue(shows(light, light.getString(R.string.device_is_off)));
    }

    /** The Wi-Fi light out of the cloud's reach is offline, with no Bluetooth link to wait for. */
    @Test
    public void offlineWifiLightShowsItOffline() {
        iot("03ab0c1d2e3f4a01").addProperty("online", false);
        Activity light = openCard("1001");
        AppStarter.waitFor(() -> shows(light, light.getString(R.string.device_offline)));
        assertFalse(shows(light, light.getString(R.string.txt_bluetooth_connecting)));
    }

    /** The light group's rhythm running, its row opens the day's curve with the times the cloud gives. */
    @Test
    public void lightGroupsRunningRhythmShowsItsCurve() {
        iot("mesh_group_1").getAsJsonObject("properties").addProperty("lightRhythmState", "7");
        Activity light = openCard("1004");
        View rhythm = view(light, R.id.rl_rhythm);
        AppStarter.waitFor(rhythm::isShown);
        // The group's firmware prompt (1.0.3 is out) put off first.
        Pages.waitWhileTimePasses(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        rhythmRowOpensTheCurve(light, rhythm, "light-rhythm-curve");
    }

    /** The rhythm row tapped: the running rhythm's dialog with the day's curve, as the cloud's points give it. */
    private void rhythmRowOpensTheCurve(Activity light, View rhythm, String shot) {
        AppStarter.tap(rhythm);
        Pages.waitWhileTimePasses(() -> Pages.shows(compose, light.getString(R.string.txt_light_rhythm_running)));
        Pages.shotTop(shot);
        // Sunrise, midday and sunset of the cloud's points, as the dialog labels them.
        for (String time : new String[]{"6:30", "12:00", "18:30"}) {
            assertTrue(time, Pages.shows(compose, time));
        }
    }

    /** The timer row shows for a light whose mesh status carries timerCtrl (the light group's). */
    @Test
    public void lightGroupsTimerRowOpensItsTimers() {
        Activity light = openCard("1004");
        View timerRow = view(light, R.id.rl_timer);
        AppStarter.waitFor(timerRow::isShown);
        // The screen asks the cloud for the light's timers as it shows the row; asked again the same
        // way, the answer comes after the screen's.
        boolean[] answered = new boolean[1];
        com.meizu.smarthome.manager.TimerManager.queryTimer("1004", (code, timers) -> answered[0] = true);
        Pages.waitWhileTimePasses(() -> answered[0]);
        AppStarter.tap(timerRow);
        Activity timer = openNext(com.meizu.smarthome.activity.TimerActivity.class);
        Pages.waitWhileTimePasses(() -> shows(timer, "15"));
        assertTrue(shows(timer, "60"));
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

    /** A colour-temperature preset sends the lamp's gear; the upper switch turns its light off. */
    @Test
    public void floorLampsPresetAndUpperSwitchSetTheLamp() {
        Activity lamp = openCard("1008");
        view(lamp, R.id.fl_temperature_d3).performClick();
        waitForCloud("mesh_group_4", "temperature", "80");
        view(lamp, R.id.upper_switch).performClick();
        waitForCloud("mesh_group_4", "up_on", "0");
    }

    /** The floor lamp's seeded rhythm, running, shows its row; the row opens the day's curve. */
    @Test
    public void floorLampsRunningRhythmShowsItsCurve() {
        Activity lamp = openCard("1008");
        View rhythm = view(lamp, R.id.rl_rhythm);
        AppStarter.waitFor(rhythm::isShown);
        rhythmRowOpensTheCurve(lamp, rhythm, "floor-lamp-rhythm-curve");
    }

    @Test
    public void curtainOpensPausesAndGoesWhereItIsDragged() {
        Activity curtain = openCard("1009");
        view(curtain, R.id.open).performClick();
        waitForCloud("mesh_group_5", "state", "1");
        AppStarter.waitFor(() -> shows(curtain, curtain.getString(R.string.txt_curtain_opening)));

        // Paused, it shows where it stopped as the curtain reports it, before the 10 s (wall clock)
        // the app keeps its own state over a report that is not newer than the command.
        long paused = System.currentTimeMillis();
        view(curtain, R.id.pause).performClick();
        waitForCloud("mesh_group_5", "state", "3");
        String stopped = curtain.getString(R.string.curtain_progress_value, "60");
        Pages.waitWhileTimePasses(() -> shows(curtain, stopped) || System.currentTimeMillis() - paused > 9500);
        assertTrue(shows(curtain, stopped));
        Pages.shotTop("curtain-paused");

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
        // Today's energy, 0.37 in the cloud, to one decimal.
        AppStarter.waitFor(() -> shows(outlet, "0.4 " + outlet.getString(R.string.degree)));

        view(outlet, R.id.power_layout).performClick();
        Activity detail = openNext(OutletPowerDetailActivity.class);
        AppStarter.waitFor(() -> shows(detail, "12.5"));
    }

    /** On a phone whose language writes a decimal comma, the outlet's power shows as it writes it. */
    @Test
    public void outletShowsItsPowerOnAPhoneWritingDecimalCommas() {
        mMain = AppStarter.signIn(compose);
        mOpened.add(mMain);
        RuntimeEnvironment.setQualifiers("+de-rDE");
        Activity outlet = tapCard("1002");
        AppStarter.waitFor(() -> shows(outlet, "0,4 " + outlet.getString(R.string.degree)));
        view(outlet, R.id.power_layout).performClick();
        Activity detail = openNext(OutletPowerDetailActivity.class);
        AppStarter.waitFor(() -> shows(detail, "12,5"));
    }

    /** The host's network goes (or comes back), and the system tells the apps' network callbacks. */
    private static void network(boolean up) {
        ConnectivityManager cm = ApplicationProvider.getApplicationContext().getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        if (up) {
            AppStarter.goOnline();
        } else {
            shadowOf(cm).setNetworkCapabilities(active, ShadowNetworkCapabilities.newInstance());
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (up) {
                callback.onAvailable(active);
            } else {
                callback.onLost(active);
            }
        }
        AppStarter.pass(300);
    }

    @Test
    public void outletSwitchIsOffWithoutANetworkAndBackWithIt() {
        Activity outlet = openCard("1002");
        View power = view(outlet, R.id.btn_switch);
        AppStarter.waitFor(power::isEnabled);
        network(false);
        assertFalse("no network, no switch", power.isEnabled());
        assertTrue(view(outlet, R.id.tv_network).isShown());

        network(true);
        assertTrue("the network is back", power.isEnabled());
        power.performClick();
        waitForCloud("03ab0c1d2e3f4a02", "powerState", "1");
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
    public void doorSensorShowsItsLastChangeAndItsHistoryTheCloudsRecords() {
        Activity sensor = openCard("1012");
        // Its last change, an hour before the stand-in's start, as the screen writes the time.
        long changed = Long.parseLong(cloud("mesh_group_8", "changeTime"));
        assertTrue(System.currentTimeMillis() / 1000 - changed < 86400);
        AppStarter.waitFor(() -> shows(sensor, DateUtils.formatTimeStampString(sensor, changed * 1000, 2)));
        view(sensor, R.id.history).performClick();
        Activity history = openNext(DoorSensorHistoryActivity.class);
        AppStarter.waitFor(() -> shows(history, history.getString(R.string.sensor_door_open)));
        assertTrue(shows(history, history.getString(R.string.sensor_door_close)));
    }

    /** The seed's records are an hour or two old (the app drops those older than 30 days). */
    @Test
    public void bodySensorListsItsRecentRecords() {
        Activity sensor = openCard("1013");
        String light = sensor.getString(R.string.txt_active) + ",  " + sensor.getString(R.string.sensor_light_on);
        String dark = sensor.getString(R.string.txt_active) + ",  " + sensor.getString(R.string.sensor_light_dark);
        AppStarter.waitFor(() -> shows(sensor, light));
        assertTrue(shows(sensor, dark));
    }

    @Test
    public void gatewayListsTheDevicesBoundToIt() {
        Activity gateway = openCard("1003");
        view(gateway, R.id.v_sub_devices).performClick();
        Activity list = openNext(SubDeviceListActivity.class);
        AppStarter.waitFor(() -> shows(list, "窗帘"));
        assertTrue(shows(list, "灯组"));
    }

    @Test
    public void gatewaysRemoteRowsAreOffWithoutANetwork() {
        Activity gateway = openCard("1003");
        AppStarter.waitFor(() -> shows(gateway, "电视遥控"));
        network(false);
        RecyclerView remotes = (RecyclerView) view(gateway, R.id.rv_remote);
        assertFalse("no network, no remote", remotes.getChildAt(0).isEnabled());
    }

    /** Back to the device tab: the screens opened over it end, from the top, and the tab comes back. */
    private void backToTab() {
        for (int i = mOpened.size() - 1; i > 0; i--) {
            ActivityController<?> c = mOpened.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        mMain.restart().resume();
        AppStarter.pass(500);
    }

    /** A finger pulls the device list down from its top and lets go; the tab loads the devices anew. */
    private void pullDeviceList() {
        RecyclerView list = mMain.get().findViewById(R.id.recycleView);
        list.scrollToPosition(0);
        AppStarter.pass(300);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + 100;
        long t = SystemClock.uptimeMillis();
        View root = list.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 30, MotionEvent.ACTION_MOVE, x, y + step * 80, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + 800, 0));
        Lists.settled(list);
    }

    /** The dialogs shown so far that read this text. */
    private static long dialogsReading(String text) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> AppStarter.visibleTexts(d.getWindow().getDecorView()).contains(text)).count();
    }

    /**
     * The app saw the gateway at 3.0.1; the gateway then runs 7.2.20, Matter on. The device list
     * pulled, the gateway's screen shows the Matter tip, whose help word opens FAQ 129; the next
     * visit shows no tip.
     */
    @Test
    public void gatewayUpdatedToMatterShowsItsTipOnceWhoseHelpOpensTheFaq() {
        openCard("1003");
        backToTab();
        synchronized (CloudServer.state()) {
            JsonObject gateway = iot("03ab0c1d2e3f4a03");
            gateway.getAsJsonObject("properties").addProperty("version", "7.2.20");
            gateway.getAsJsonArray("devices").get(0).getAsJsonObject().getAsJsonObject("properties").addProperty("version", "7.2.20");
        }
        pullDeviceList();
        Activity screen = tapCard("1003");
        String tipText = screen.getString(R.string.txt_firmware_update_summary2);
        Pages.waitWhileTimePasses(() -> dialogsReading(tipText) == 1);
        Dialog tip = ShadowDialog.getLatestDialog();
        Pages.shotTop("matter-tip");
        AppStarter.tap(tip.findViewById(R.id.ly_matter_faq));
        Application app = ApplicationProvider.getApplicationContext();
        Pages.waitWhileTimePasses(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity faq = openNext(FAQDetailActivity.class);
        // FAQ 129 of the cloud stand-in.
        assertEquals("如何将网关添加到 Matter 应用？", ((TextView) faq.findViewById(R.id.title)).getText().toString());
        assertTrue(shadowOf((WebView) faq.findViewById(R.id.wv_webview)).getLastLoadDataWithBaseURL().data.contains("Matter 页面"));
        Pages.shotTop("matter-faq");
        AppStarter.press(tip, Dialog.BUTTON_POSITIVE);

        backToTab();
        tapCard("1003");
        AppStarter.pass(2000);
        assertEquals(1, dialogsReading(tipText));
    }
}
