package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.recyclerview.widget.RecyclerView;

import cloud.CloudServer;

import com.meizu.smarthome.activity.heater.HeaterLightSettingActivity;
import com.meizu.smarthome.activity.heater.HeaterRoomSizeActivity;
import com.meizu.smarthome.activity.heater.HeaterTempSettingActivity;
import com.meizu.smarthome.activity.heater.HeaterWindDirectionSetActivity;
import com.meizu.smarthome.manager.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The heater's settings rows, signed in: its pages and switches. */
@RunWith(RobolectricTestRunner.class)
public class HeaterSettingsTest {
    private static final String HEATER = "mesh_group_6";

    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private ActivityController<MainActivity> mMain;
    private SettingScreen mScreen;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        mMain = AppStarter.signIn(compose);
        mScreen = SettingScreen.open(mMain, "1010");
    }

    @After
    public void tearDown() throws Exception {
        Pages.closeAll();
        mScreen.close();
        mMain.pause().stop().destroy();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** A finger on the bar at this fraction of its width, lifted there. */
    private static void touchBar(View bar, float fraction) {
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = bar.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppStarter.pass(300);
    }

    @Test
    public void theChosenGearTappedAgainEditsItsOwnColourTemperatureAndIsShownOnReopening() {
        mScreen.tap(R.string.txt_light_setting);
        ActivityController<HeaterLightSettingActivity> page = Pages.keep(mScreen.opened(HeaterLightSettingActivity.class));
        Pages.shot("heater-light");
        // The heater's light gears are 20, 50 and 80 on its 2700-6500 K scale; it opens on 50 (4600 K).
        chooseGearAndEditIt(page.get().findViewById(R.id.fl_temperature_d3), 80, "5740K", "heater-gear-3");
        // Gear 3 is slid to 50, the value of gear 2.
        touchBar(ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_bright), 0.5f);
        Pages.waitWhileTimePasses(() -> "50".equals(Pages.cloud(HEATER, "temperature")));
        AppStarter.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        chooseGearAndEditIt(page.get().findViewById(R.id.fl_temperature_d1), 20, "3460K", "heater-gear-1");
        AppStarter.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Of the two gears at 50, gear 2 is chosen after the others; the page opened again shows it.
        AppStarter.tap(page.get().findViewById(R.id.fl_temperature_d2));
        // The app keeps the chosen gear once the heater has answered; the page is left after that.
        AppStarter.waitFor(() -> DeviceManager.getDeviceInfoFromCache("1010").status.lastGearIndex == 1);
        page.pause().stop().destroy();
        mScreen.tap(R.string.txt_light_setting);
        ActivityController<HeaterLightSettingActivity> reopened = Pages.keep(mScreen.opened(HeaterLightSettingActivity.class));
        Pages.shot("heater-light-reopened");
        assertTrue(reopened.get().findViewById(R.id.fl_temperature_d2).isSelected());
    }

    /** Chooses the gear, waits for the heater to take it and taps it again: its editor opens at its value. */
    private static void chooseGearAndEditIt(View gear, int value, String kelvin, String shot) {
        AppStarter.tap(gear);
        AppStarter.waitFor(() -> String.valueOf(value).equals(Pages.cloud(HEATER, "temperature")));
        AppStarter.tap(gear);
        Dialog editor = ShadowDialog.getLatestDialog();
        AppStarter.waitFor(() -> kelvin.equals(((TextView) editor.findViewById(R.id.tv_temperature)).getText().toString()));
        Pages.shotTop(shot);
        assertEquals(value, ((SeekBar) editor.findViewById(R.id.seekbar_bright)).getProgress());
    }

    @Test
    public void temperatureRowOpensItsPageAndSetsTheAutoTemperature() {
        mScreen.tap(R.string.txt_temperature_setting);
        ActivityController<HeaterTempSettingActivity> page = Pages.keep(mScreen.opened(HeaterTempSettingActivity.class));
        Pages.shot("heater-temperature");
        // The heater's set temperature, 40 °C in the low byte of its air_out.
        assertEquals("40°C", ((TextView) page.get().findViewById(R.id.tv_temp_value)).getText().toString());
        touchBar(page.get().findViewById(R.id.seekbar), 0.5f);
        String shown = ((TextView) page.get().findViewById(R.id.tv_temp_value)).getText().toString();
        AppStarter.tap(page.get().findViewById(R.id.btn_save));
        // The heater reports its set temperature as the low byte of air_out.
        AppStarter.waitFor(() -> shown.equals((Integer.parseInt(Pages.cloud(HEATER, "air_out")) & 0xFF) + "°C"));
        AppStarter.waitFor(() -> page.get().isFinishing());
    }

    @Test
    public void windDirectionRowOpensItsPageAndTurnsOnLoopingWind() {
        mScreen.tap(R.string.wind_direction_setting);
        ActivityController<HeaterWindDirectionSetActivity> page = Pages.keep(mScreen.opened(HeaterWindDirectionSetActivity.class));
        Pages.shot("heater-wind");
        AppStarter.tap(page.get().findViewById(R.id.loop_switch));
        AppStarter.waitFor(() -> "512".equals(Pages.cloud(HEATER, "sway")));
    }

    @Test
    public void roomSizeRowOpensItsPageAndSetsTheSize() {
        mScreen.tap(R.string.room_size_setting);
        ActivityController<HeaterRoomSizeActivity> page = Pages.keep(mScreen.opened(HeaterRoomSizeActivity.class));
        Pages.shot("heater-room");
        RecyclerView rows = page.get().findViewById(R.id.recycleView);
        // The heater's room size, the fourth row, is the one checked.
        AppStarter.waitFor(() -> rows.getChildAt(3).findViewById(R.id.checked).isShown());
        Lists.tap(rows, rows.getChildAt(2));
        AppStarter.tap(page.get().findViewById(R.id.save_btn));
        AppStarter.waitFor(() -> "3".equals(Pages.cloud(HEATER, "area")));
        AppStarter.waitFor(() -> page.get().isFinishing());
    }

    @Test
    public void switchRowsSetTheHeater() {
        // Fade is bit 0 of the heater's light state.
        mScreen.tap(R.string.fade_power_on_off);
        AppStarter.waitFor(() -> "86016".equals(Pages.cloud(HEATER, "light_state")));
        mScreen.tap(R.string.txt_beep);
        AppStarter.waitFor(() -> "1".equals(Pages.cloud(HEATER, "beepSwitch")));
        mScreen.tap(R.string.txt_prv_contract);
        AppStarter.waitFor(() -> "1".equals(Pages.cloud(HEATER, "prvContact")));
    }
}
