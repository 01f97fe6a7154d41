package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import com.google.gson.JsonObject;
import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.biz.controller.activity.ControllerOtaActivity;

import devices.Air;
import devices.Controller;
import devices.MeshLight;
import devices.WifiLight;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;
import cloud.CloudState;

/**
 * Firmware updates from their entries in the running app, signed in: a Wi-Fi light's from the
 * control screen's prompt and from its settings row (the image the cloud stand-in serves, the
 * version raised in the cloud),
 * the remote control's from Setting (the controller stand-in runs the new version).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private Screens mScreens;

    @Before
    public void setUp() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        Air.phoneRadiosOn();
    }

    @After
    public void tearDown() throws Exception {
        if (mScreens != null) {
            mScreens.close();
        }
        Air.clear();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** The card with this name tapped on the device tab: its control screen, which checks the firmware as it opens. */
    private void openCard(String name) {
        assertTrue(Air.passUntil(() -> Screens.withText(mScreens.top().getWindow().getDecorView(), name) != null, 10_000));
        // The tab may bind its list anew as the account's devices come in: tap the card that stays.
        Lists.settled(mScreens.top().findViewById(R.id.recycleView));
        Screens.tap(shown(mScreens.top(), name));
        mScreens.follow();
        Air.pass(3000);
    }

    /** The update page on top: it names the new version, and what is new once the cloud has answered. */
    private Activity updatePage(String version, String whatIsNew) {
        Activity page = mScreens.top(OTAUpdateActivity.class);
        shown(page, version);
        // The page ignores its button until it has the update's details from the cloud.
        AppStarter.waitFor(() -> Screens.withText(page.getWindow().getDecorView(), whatIsNew) != null);
        return page;
    }

    /** The update started from its page, which then says it succeeded. */
    private static void startAndWaitForSuccess(Activity page) {
        Screens.tap(page.findViewById(R.id.start_btn));
        assertTrue(Air.passUntil(() -> Screens.withText(page.getWindow().getDecorView(),
                page.getString(R.string.update_succeed)) != null, 60_000));
    }

    /** The Wi-Fi light runs this version, and the cloud has heard it. */
    private static void assertWifiLightRuns(WifiLight light, String version) {
        assertEquals(version, light.version());
        synchronized (CloudServer.state()) {
            assertEquals(version, CloudServer.state().iot(light.iotId()).getAsJsonObject("properties").get("version").getAsString());
        }
    }

    private static View shown(Activity activity, String text) {
        View view = Screens.withText(activity.getWindow().getDecorView(), text);
        assertNotNull("not shown: " + text, view);
        return view;
    }

    @Test
    public void wifiLightUpdatedFromTheControlScreensPrompt() {
        WifiLight light = (WifiLight) Air.placeByName("wifi-light");
        PairedEarlier.inTheAccount(light, "书房灯");
        mScreens = new Screens(AppStarter.signIn(compose));

        openCard("书房灯");
        mScreens.top(DeviceControlActivity.class);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        Screens.tap(((AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE));
        mScreens.follow();
        Air.pass(2000);
        Activity page = updatePage("1.1.0", "连接更稳定");

        startAndWaitForSuccess(page);
        assertWifiLightRuns(light, "1.1.0");
    }

    /**
     * The prompt put off, the light's settings (the control screen's menu) show the firmware row;
     * the row opens the update page, which updates the light; the row then shows the new version.
     */
    @Test
    public void wifiLightUpdatedFromItsSettingsRow() {
        WifiLight light = (WifiLight) Air.placeByName("wifi-light");
        PairedEarlier.inTheAccount(light, "书房灯");
        mScreens = new Screens(AppStarter.signIn(compose));

        openCard("书房灯");
        Activity control = mScreens.top(DeviceControlActivity.class);
        Dialog prompt = ShadowDialog.getLatestDialog();
        Screens.tap(((AlertDialog) prompt).getButton(Dialog.BUTTON_NEGATIVE));
        Air.pass(500);
        org.robolectric.Shadows.shadowOf(control).clickMenuItem(R.id.menu_settings);
        Air.pass(500);
        mScreens.follow();
        Activity settings = mScreens.top(DeviceSettingActivity.class);
        // The row reads that there is a new version once the screen's check has answered; it is
        // tapped as the list takes a tap (the rows are redrawn as the light's state comes in, and a
        // row redrawn under a raw touch drops it).
        String newVersion = settings.getString(R.string.find_new_version);
        assertTrue(Air.passUntil(() -> Screens.withText(settings.getWindow().getDecorView(), newVersion) != null, 10_000));
        android.widget.ListView rows = settings.findViewById(android.R.id.list);
        View row = shown(settings, settings.getString(R.string.device_firmware_update));
        int position = rows.getPositionForView(row);
        rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, rows.getItemIdAtPosition(position));
        Air.pass(1000);
        mScreens.follow();
        Activity page = updatePage("1.1.0", "连接更稳定");

        startAndWaitForSuccess(page);
        assertWifiLightRuns(light, "1.1.0");
        // Back on the settings, the row waits out the light's restart and then shows the new version.
        mScreens.back();
        mScreens.top(DeviceSettingActivity.class);
        String current = settings.getString(R.string.current_version_is, "1.1.0");
        assertTrue(Air.passUntil(() -> Screens.withText(settings.getWindow().getDecorView(), current) != null, 20_000));
    }

    /**
     * The account's bedside lamp (a Bluetooth-mesh light behind the gateway, at 1.0.2) near the
     * phone, and a 1.2.0 image for it in the cloud; its control screen's prompt taken, the update
     * page open.
     */
    private Activity openBedsideLampUpdate(MeshLight light) {
        Air.place(light);
        CloudState st = CloudServer.state();
        synchronized (st) {
            JsonObject network = st.root.getAsJsonObject("meshNetwork");
            light.provisionedEarlier(network.get("netKey").getAsString(), network.get("appKey").getAsString(), 5, "mesh_group_2");
            JsonObject group = st.iot("mesh_group_2");
            group.getAsJsonObject("properties").addProperty("version", "1.0.2");
            group.getAsJsonArray("devices").get(0).getAsJsonObject().getAsJsonObject("properties").addProperty("version", "1.0.2");
            JsonObject entry = new JsonObject();
            entry.addProperty("deviceType", "ff000001");
            entry.addProperty("iotName", "T25N");
            entry.addProperty("firmwareVersion", "1.2.0");
            entry.addProperty("version", "1.2.0");
            entry.addProperty("releaseTime", "2026-12-12");
            entry.addProperty("size", 8192);
            entry.addProperty("expectedUpdateTime", 60);
            entry.addProperty("desc", "夜灯更柔和");
            entry.addProperty("firmwareUrl", "/firmware/T25N_1.2.0.bin");
            st.arr("otaVersions").add(entry);
        }
        mScreens = new Screens(AppStarter.signIn(compose));

        openCard("床头灯");
        mScreens.top(DeviceControlActivity.class);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        Screens.tap(((AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE));
        mScreens.follow();
        Air.pass(2000);
        return updatePage("1.2.0", "夜灯更柔和");
    }

    /**
     * The bedside lamp built on a Realtek chip (the catalogue's entry says chip type 2): the page
     * sends the image through the Realtek DFU library's stand-in, and the lamp restarts into 1.2.0.
     */
    @Test
    public void realtekChipLightUpdatedThroughTheDfuLibrary() {
        CloudState st = CloudServer.state();
        synchronized (st) {
            CloudState.find(st.arr("deviceConfigs"), "iotName", "T25N").addProperty("chipType", 2);
        }
        MeshLight light = new MeshLight("0C:1D:2E:3F:4A:05", 1, 0x8870, 0x01, 1, 0, 2).onRealtekChip();
        Activity page = openBedsideLampUpdate(light);

        startAndWaitForSuccess(page);
        assertEquals("1.2.0", light.version());
        assertEquals("1.2.0", meshGroupVersion());
    }

    private static String meshGroupVersion() {
        CloudState st = CloudServer.state();
        synchronized (st) {
            return st.iot("mesh_group_2").getAsJsonObject("properties").get("version").getAsString();
        }
    }

    /** The update page sends the served image over the lamp's OTA service; the lamp runs 1.2.0, and the cloud hears it. */
    @Test
    public void meshLightUpdatedOverBluetoothFromTheControlScreensPrompt() {
        MeshLight light = new MeshLight("0C:1D:2E:3F:4A:05", 1, 0x8870, 0x01, 1, 0, 2);
        Activity page = openBedsideLampUpdate(light);

        startAndWaitForSuccess(page);
        assertEquals("1.2.0", light.version());
        assertEquals("1.2.0", meshGroupVersion());
    }

    /** The lamp out of the phone's reach: the page's search finds nothing and the update fails; the lamp keeps 1.0.2. */
    @Test
    public void meshLightOutOfReachIsNotUpdated() {
        MeshLight light = new MeshLight("0C:1D:2E:3F:4A:05", 1, 0x8870, 0x01, 1, 0, 2);
        Activity page = openBedsideLampUpdate(light);
        light.goOutOfReach();

        Screens.tap(page.findViewById(R.id.start_btn));
        assertTrue(Air.passUntil(() -> Screens.withText(page.getWindow().getDecorView(),
                page.getString(R.string.update_failed)) != null, 60_000));
        assertEquals("1.0.2", light.version());
        assertEquals("1.0.2", meshGroupVersion());
    }

    /**
     * The light group updated through the cloud (its catalogue entry without Bluetooth control):
     * when the cloud can no longer read its state once the update has started, the page still
     * ends, failed, when the update's time has run out.
     */
    @Test
    public void lightGroupUpdatedThroughTheCloudWhoseStateCannotBeReadEndsFailed() {
        CloudState st = CloudServer.state();
        synchronized (st) {
            CloudState.find(st.arr("deviceConfigs"), "iotName", "20X1").addProperty("bleControl", 0);
        }
        mScreens = new Screens(AppStarter.signIn(compose));
        openCard("灯组");
        Screens.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        mScreens.follow();
        Air.pass(2000);
        Activity page = updatePage("1.0.3", "稳定性改进");

        Screens.tap(page.findViewById(R.id.start_btn));
        assertTrue(Air.passUntil(() -> st.iot("mesh_group_1").has("ota"), 10_000));
        synchronized (st) {
            st.obj("iotStates").remove("mesh_group_1");
        }
        assertTrue(Air.passUntil(() -> Screens.withText(page.getWindow().getDecorView(),
                page.getString(R.string.update_failed)) != null, 200_000));
    }

    /** Setting → controller_ota, the controller's firmware picked; the person wakes the remote near the phone. */
    private Activity openControllerUpdate() {
        mScreens = new Screens(AppStarter.signIn(compose));
        Screens.tap(mScreens.top().findViewById(R.id.tab_setting));
        Air.pass(1000);
        Screens.tap(shown(mScreens.top(), mScreens.top().getString(R.string.txt_controller_ota)));
        mScreens.follow();
        Air.pass(1500);
        Activity page = mScreens.top(ControllerOtaActivity.class);
        Screens.tap(shown(page, "遥控器"));
        Air.pass(300);
        mScreens.allowPermissions();
        return page;
    }

    @Test
    public void remoteControlUpdatedFromSetting() {
        Controller remote = (Controller) Air.placeByName("controller");
        Activity page = openControllerUpdate();

        assertTrue(Air.passUntil(() -> page.findViewById(R.id.btn_start).isEnabled()
                && Screens.withText(page.getWindow().getDecorView(), page.getString(R.string.update_succeed)) != null, 60_000));
        assertEquals("1.0.1", remote.version());
    }

    /** The remote's prompt cancelled while its firmware still downloads: the update does not start. */
    @Test
    public void remoteControlUpdateCancelledAtItsPromptIsNotStarted() {
        Controller remote = (Controller) Air.placeByName("controller");
        Activity page = openControllerUpdate();
        Air.pass(0); // the prompt comes up; the download's answer has not come back yet
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(Screens.withText(prompt.getWindow().getDecorView(), page.getString(R.string.txt_controller_ota)));
        ((AlertDialog) prompt).getButton(Dialog.BUTTON_NEGATIVE).performClick();

        assertFalse(Air.passUntil(() -> "1.0.1".equals(remote.version()), 60_000));
        assertEquals("1.0.0", remote.version());
    }

    @Test
    public void remoteControlOutOfReachIsNotUpdated() {
        Controller remote = (Controller) Air.placeByName("controller");
        remote.goOutOfReach();
        openControllerUpdate();

        assertTrue(Air.passUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && Screens.withText(d.getWindow().getDecorView(),
                    mScreens.top().getString(R.string.update_failed)) != null;
        }, 60_000));
        assertEquals("1.0.0", remote.version());
    }
}
