package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.FiltersKt.hasClickAction;
import static androidx.compose.ui.test.FiltersKt.hasText;

import android.app.Dialog;
import android.preference.TwoStatePreference;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import cloud.CloudServer;
import cloud.CloudState;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.meizu.smarthome.activity.LightRhythmActivity;
import com.meizu.smarthome.compose.ComposeActivity;
import com.meizu.smarthome.iot.mesh.connect.parser.CusMessageDispatcher;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;
import com.meizu.smarthome.util.SharedUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The light's and fan light's settings rows, signed in: switches, feature pages, remotes, groups. */
@RunWith(RobolectricTestRunner.class)
public class LightSettingsTest {
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private ActivityController<MainActivity> mMain;
    private SettingScreen mScreen;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        mMain = AppStarter.signIn(compose);
    }

    @After
    public void tearDown() throws Exception {
        Pages.closeAll();
        if (mScreen != null) {
            mScreen.close();
        }
        mMain.pause().stop().destroy();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /**
     * Taps a switch row and waits until the device reports the new value (a value it has not
     * reported yet counts as off); the row shows it.
     */
    private void toggle(int title, String iotId, String key, String on, String off) {
        TwoStatePreference row = (TwoStatePreference) mScreen.rowTitled(title);
        boolean was = row.isChecked();
        String before = Pages.cloud(iotId, key);
        assertEquals(was ? on : off, before == null ? off : before);
        mScreen.tap(title);
        AppStarter.waitFor(() -> (was ? off : on).equals(Pages.cloud(iotId, key)));
        assertEquals(!was, row.isChecked());
    }

    @Test
    public void switchRowsOfTheLightGroupSetTheLight() {
        mScreen = SettingScreen.open(mMain, "1004");
        toggle(R.string.fade_power_on_off, "mesh_group_1", "fadeState", "1", "0");
        toggle(R.string.upper_led, "mesh_group_1", "upperLed", "1", "0");
        toggle(R.string.txt_auto_adjust_brightness, "mesh_group_1", "ldrAutoSwitch", "1", "0");
        toggle(R.string.txt_seat_induction, "mesh_group_1", "seatSwitch", "1", "0");
        toggle(R.string.txt_touch_sound, "mesh_group_1", "beepSwitch", "1", "0");
        toggle(R.string.txt_default_power_state, "mesh_group_1", "boot_led", "1", "0");
    }

    @Test
    public void chargingLightRowOfTheBedsideLampSetsItsIndicator() {
        mScreen = SettingScreen.open(mMain, "1006");
        TwoStatePreference row = (TwoStatePreference) mScreen.rowTitled(R.string.txt_charging_indicator_light);
        assertTrue(row.isChecked());
        mScreen.tap(R.string.txt_charging_indicator_light);
        // The lamp reports its indicator in byte 3 of its property 73.
        AppStarter.waitFor(() -> Pages.meshReport("mesh_group_2", "73").endsWith("00"));
        assertEquals(false, row.isChecked());
    }

    @Test
    public void wallGearRowOfTheFanLightSetsIt() {
        mScreen = SettingScreen.open(mMain, "1007");
        toggle(R.string.wall_gear_temperature_switch, "mesh_group_3", "switchGearOnReboot", "1", "0");
        toggle(R.string.txt_default_power_state, "mesh_group_3", "boot_led", "1", "0");
    }

    @Test
    public void autoTestRowOpensItsScreenWhichSetsTheLight() {
        // As the debug screen's switch stores it.
        SharedUtil.setBoolean("show_auto_test_entry", true);
        mScreen = SettingScreen.open(mMain, "1001");
        mScreen.tap(R.string.auto_test);
        AutoTestActivity test = Pages.keep(AppStarter.openStarted(AutoTestActivity.class)).get();
        TextView text = test.findViewById(R.id.text);
        // Its first test, a second after it opens, sets a brightness and shows it.
        Pattern brightness = Pattern.compile("设置亮度: 成功: (\\d+)");
        Pages.waitWhileTimePasses(() -> brightness.matcher(text.getText()).find());
        Matcher shown = brightness.matcher(text.getText());
        assertTrue(shown.find());
        assertEquals(shown.group(1), Pages.cloud("03ab0c1d2e3f4a01", "brightness"));
        // Then every 10 s the next test: colour temperature, gear, switch, brightness. Its timer
        // reads the wall clock, so each test comes later in the looper's time: the looper runs in
        // steps that grow with the round. A gear test picks one of the light's three gears; in 24
        // rounds a fourth pick would come up. On a slow machine the gear's answer may come after
        // the switch's; the round then ends with the next one's. A failed test ends it at once.
        Pattern round = Pattern.compile("设置温档: 成功: 档:[0-2], 温:(\\d+)\n设置开关: 成功: \\w+\n$");
        for (int i = 0; i < 24; i++) {
            String before = text.getText().toString();
            long step = (i + 1) * 5000L;
            AppStarter.waitFor(() -> {
                AppStarter.pass(step);
                String now = text.getText().toString();
                return !before.equals(now) && (round.matcher(now).find() || now.contains("失败"));
            });
            shown = round.matcher(text.getText());
            assertTrue(text.getText().toString(), shown.find());
            assertEquals(shown.group(1), Pages.cloud("03ab0c1d2e3f4a01", "temperature"));
        }
        Pages.shot("auto-test");
    }

    private void tapText(String text) {
        Pages.tap(compose, text);
    }

    @Test
    public void lightRhythmRowOpensItsPageAndTurnsTheRhythmOn() {
        mScreen = SettingScreen.open(mMain, "1004");
        mScreen.tap(R.string.txt_light_rhythm);
        Pages.keep(AppStarter.openStarted(LightRhythmActivity.class));
        Pages.shot("light-rhythm");
        tapText(mMain.get().getString(R.string.txt_light_rhythm));
        tapText(mMain.get().getString(R.string.i_know));
        // Supported, on and running.
        AppStarter.waitFor(() -> "7".equals(Pages.cloud("mesh_group_1", "lightRhythmState")));
    }

    @Test
    public void laboratoryRowOpensItsPageAndEntersDeepDimming() {
        mScreen = SettingScreen.open(mMain, "1004");
        mScreen.tap(R.string.txt_laboratory);
        Pages.keep(AppStarter.openStarted(ComposeActivity.class));
        Pages.shot("laboratory");
        tapText(mMain.get().getString(R.string.txt_deep_diming_mode));
        Pages.shot("laboratory-dialog");
        tapText(mMain.get().getString(R.string.btn_ok));
        AppStarter.waitFor(() -> "3".equals(Pages.cloud("mesh_group_1", "lab_func")));
    }

    /** The bedside lamp's AI sleep companion row, and there the entry with this title. */
    private void openCompanionEntry(int title) {
        mScreen = SettingScreen.open(mMain, "1006");
        mScreen.tap(R.string.txt_ai_sleep_companion);
        Pages.keep(AppStarter.openStarted(ComposeActivity.class));
        Pages.shot("ai-sleep-companion");
        tapText(mMain.get().getString(title));
        Pages.keep(AppStarter.openStarted(ComposeActivity.class));
    }

    @Test
    public void sleepAidOfTheAiSleepCompanionTurnsOn() {
        openCompanionEntry(R.string.txt_sleep_aid);
        Pages.shot("light-sleep");
        assertTrue(Pages.meshReport("mesh_group_2", "71").startsWith("00"));
        tapText(mMain.get().getString(R.string.txt_sleep_aid));
        // Byte 0 of the lamp's property 71: light sleep on.
        AppStarter.waitFor(() -> Pages.meshReport("mesh_group_2", "71").startsWith("01"));
    }

    @Test
    public void nightLightOfTheAiSleepCompanionTurnsOn() {
        openCompanionEntry(R.string.txt_night_light);
        Pages.shot("night-light");
        assertTrue(Pages.meshReport("mesh_group_2", "70").startsWith("00"));
        tapText(mMain.get().getString(R.string.txt_night_light_mode2));
        // Byte 0 of the lamp's property 70: night light on.
        AppStarter.waitFor(() -> Pages.meshReport("mesh_group_2", "70").startsWith("01"));
    }

    /** Over a mesh connection, the lamp's night-light and light-sleep acks reach the pages waiting on them. */
    @Test
    public void nightLightAndLightSleepAcksOverMeshReachTheirCallbacks() {
        List<String> acked = new ArrayList<>();
        CusMessageDispatcher dispatcher = new CusMessageDispatcher();
        dispatcher.setCallback(new IControlCallback() {
            @Override
            public void onSetNightLightStatus() {
                acked.add("70");
            }
        });
        dispatcher.parse((short) 70, new byte[2], new byte[]{0x00, 0x00, 0x46, 0x00, 0x01});
        dispatcher.setCallback(new IControlCallback() {
            @Override
            public void onSetLightSleepStatus() {
                acked.add("71");
            }
        });
        dispatcher.parse((short) 71, new byte[2], new byte[]{0x00, 0x00, 0x47, 0x00, 0x01});
        assertEquals(Arrays.asList("70", "71"), acked);
    }

    @Test
    public void fabricBindRowOpensItsPageAndLeavesAppleHome() {
        mScreen = SettingScreen.open(mMain, "1004");
        mScreen.tap(R.string.txt_fabric_bind);
        Pages.keep(AppStarter.openStarted(ComposeActivity.class));
        compose.waitUntil(5000, () -> !compose.onAllNodes(hasText("Apple Home", false, false), false)
                .fetchSemanticsNodes(true, "").isEmpty());
        // The first reset button is Apple Home's.
        performClick(compose.onAllNodes(hasClickAction().and(hasText(mMain.get().getString(R.string.txt_reset), false, false)), false).get(0));
        AppStarter.waitFor(() -> "[2]".equals(Pages.cloud("mesh_group_1", "eco")));
        compose.waitUntil(5000, () -> compose.onAllNodes(hasText("Apple Home", false, false), false)
                .fetchSemanticsNodes(true, "").isEmpty());
        Pages.shot("fabric-bind");
    }

    /** The light group's remote-control row: its list of the light's remotes, loaded. */
    private ActivityController<RemoteControlListActivity> openRemotes() {
        mScreen = SettingScreen.open(mMain, "1004");
        mScreen.tap(R.string.smart_control_management);
        ActivityController<RemoteControlListActivity> remotes = Pages.keep(AppStarter.openStarted(RemoteControlListActivity.class));
        AppStarter.waitFor(() -> AppStarter.visibleTexts(AppStarter.screen(remotes.get())).contains("遥控器"));
        return remotes;
    }

    private static JsonArray remotes() {
        return JsonParser.parseString(Pages.cloud("mesh_group_1", "rcList")).getAsJsonArray();
    }

    /** The menu of the list's first remote, and there the item with this id. */
    private static void remoteMenu(ActivityController<RemoteControlListActivity> remotes, int item) {
        AppStarter.tap(remotes.get().findViewById(R.id.menu_btn));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        AppStarter.pass(300);
    }

    @Test
    public void remoteControlRowBindsARemotePressedNearTheLight() {
        ActivityController<RemoteControlListActivity> remotes = openRemotes();
        Pages.shot("remote-list");
        AppStarter.tap(remotes.get().findViewById(R.id.btn_start_pair));
        // The light goes off and on again; a remote held near it then pairs, and the light
        // reports it among its remotes.
        AppStarter.waitFor(() -> "0".equals(Pages.cloud("mesh_group_1", "powerState")));
        Pages.waitWhileTimePasses(() -> "1".equals(Pages.cloud("mesh_group_1", "powerState")));
        JsonObject remote = new JsonObject();
        remote.addProperty("name", "");
        remote.addProperty("version", "1.0.1");
        remote.addProperty("address", "C4:7F:0E:11:22:99");
        JsonArray list = remotes();
        // Paired 25 days after the light's first remote: more milliseconds apart than an int holds.
        remote.addProperty("timestamp", list.get(0).getAsJsonObject().get("timestamp").getAsLong() + 25L * 24 * 3600 * 1000);
        remote.addProperty("keyindex", 2);
        remote.addProperty("keycount", 2);
        remote.addProperty("selfIndex", 0);
        list.add(remote);
        CloudServer.state().iot("mesh_group_1").getAsJsonObject("properties").add("rcList", list);
        // The list asks the light for its remotes from 10 s on.
        Pages.waitWhileTimePasses(() -> SettingScreen.shows(R.id.ed_rc_name));
        Dialog found = SettingScreen.dialog(R.id.ed_rc_name);
        EditText name = found.findViewById(R.id.ed_rc_name);
        name.setText("卧室遥控器");
        SettingScreen.press(found, android.R.id.button1);
        AppStarter.waitFor(() -> "卧室遥控器".equals(CloudState.str(CloudState.find(remotes(), "address", "C4:7F:0E:11:22:99"), "name")));
        AppStarter.waitFor(() -> AppStarter.visibleTexts(AppStarter.screen(remotes.get())).contains("卧室遥控器"));
    }

    @Test
    public void remoteIsRenamedFromItsMenu() {
        ActivityController<RemoteControlListActivity> remotes = openRemotes();
        remoteMenu(remotes, R.id.menu_rename);
        Dialog rename = SettingScreen.dialog(R.id.edit_rc_name);
        ((EditText) rename.findViewById(R.id.edit_rc_name)).setText("客厅遥控器");
        SettingScreen.press(rename, android.R.id.button1);
        AppStarter.waitFor(() -> "客厅遥控器".equals(CloudState.str(remotes().get(0).getAsJsonObject(), "name")));
        AppStarter.waitFor(() -> AppStarter.visibleTexts(AppStarter.screen(remotes.get())).contains("客厅遥控器"));
    }

    @Test
    public void remoteIsUnboundFromItsMenu() {
        ActivityController<RemoteControlListActivity> remotes = openRemotes();
        remoteMenu(remotes, R.id.menu_unbind);
        SettingScreen.press(SettingScreen.dialog(mMain.get().getString(R.string.unbind_remote_control)), android.R.id.button1);
        AppStarter.waitFor(() -> remotes().size() == 0);
        AppStarter.waitFor(() -> remotes.get().findViewById(R.id.empty_layout).isShown());
    }
}
