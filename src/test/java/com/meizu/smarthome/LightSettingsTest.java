package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.FiltersKt.hasClickAction;
import static androidx.compose.ui.test.FiltersKt.hasText;

import android.preference.TwoStatePreference;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import cloud.CloudServer;

import com.meizu.smarthome.activity.LightRhythmActivity;
import com.meizu.smarthome.compose.ComposeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
}
