/*
 * Checks which preference rows DeviceSettingActivity shows for each device type once a user has
 * signed in through the settings tab. openSettings builds the settings intent from the device's
 * record in CloudServer.state(). It then sets the activity up under Robolectric and waits until
 * the device's name and room are shown before returning the screen's visible texts. Each opened
 * screen is recorded in mOpened so that tearDown can destroy it before the main screen. tearDown
 * then stops the CloudServer and ends the process.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import cloud.CloudServer;

import com.google.gson.JsonObject;
import com.meizu.smarthome.device.DeviceModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A device's settings screen, signed in, opened as a control screen's settings button opens it
 * (BaseControlActivity): the host holds the setting component of the device's type, with the rows
 * of device_setting_preferences and those the component adds.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {
    /**
     * createEmptyComposeRule launches no activity of its own; the rule is handed to AppStarter's
     * sign-in helper, which builds the main screen.
     */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Stays null until a test signs in, which is why tearDown checks it before destroying.
     */
    private ActivityController<MainActivity> mMain;
    /**
     * Holds every settings screen that openSettings opened, so tearDown can destroy all of them in
     * the order they were opened.
     */
    private final List<ActivityController<? extends Activity>> mOpened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> opened : mOpened) {
            opened.pause().stop().destroy();
        }
        // Skips a main screen that was never created or is already destroyed, so a failed sign-in
        // does not also fail the teardown.
        if (mMain != null && !mMain.get().isDestroyed()) {
            mMain.pause().stop().destroy();
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    private List<String> openSettings(String deviceId, DeviceModel model) {
        JsonObject device = CloudServer.state().device(deviceId);
        // The iotName comes from the same cloud record the screen will load; an unknown deviceId
        // makes device null, and this line then throws NullPointerException.
        Intent intent = DeviceSettingActivity.makeIntent(mMain.get(), deviceId, device.get("iotName").getAsString(), model);
        // setup() drives the activity through create, start and resume, so its preference list
        // exists before any waiting starts.
        ActivityController<DeviceSettingActivity> controller = Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup();
        mOpened.add(controller);
        DeviceSettingActivity screen = controller.get();
        // The rows fill in once the device's information has come from the cloud.
        List<String> named = Arrays.asList(device.get("deviceName").getAsString(), device.get("roomName").getAsString());
        // Lets time pass until both the device name and the room name are among the visible texts,
        // which shows the cloud's answer has reached the rows.
        Pages.waitWhileTimePasses(() -> AppStarter.visibleTexts(AppStarter.screen(screen)).containsAll(named));
        assertEquals(screen.getString(R.string.device_setting), String.valueOf(screen.getSupportActionBar().getTitle()));
        // The texts are read again after the wait so the returned list includes the rows filled in
        // by then.
        return AppStarter.visibleTexts(AppStarter.screen(screen));
    }

    @Test
    public void theSettingsScreenOpensWithTheRowsOfItsType() {
        mMain = AppStarter.signInFromSettingTab(compose);
        MainActivity main = mMain.get();
        List<String> common = Arrays.asList(main.getString(R.string.device_name), main.getString(R.string.device_room),
                main.getString(R.string.user_help), main.getString(R.string.device_firmware_update),
                main.getString(R.string.delete_device));

        // The device with id 1001 is opened as a light; its rows must include every common row
        // plus the default power state row.
        List<String> lightRows = openSettings("1001", DeviceModel.LIGHT);
        assertTrue(lightRows.toString(), lightRows.containsAll(common));
        assertTrue(lightRows.contains(main.getString(R.string.txt_default_power_state)));

        // The outlet has its own rows, and none of those the light's component adds (no stray copies
        // of them in the preference file).
        List<String> outletRows = openSettings("1002", DeviceModel.OUTLET);
        assertTrue(outletRows.toString(), outletRows.containsAll(common));
        assertTrue(outletRows.contains(main.getString(R.string.txt_timing_open_or_close)));
        // Each of these three rows belongs to the light; not one of them may appear on the
        // outlet's screen.
        for (int lightRow : new int[] {R.string.txt_default_power_state, R.string.fade_power_on_off, R.string.smart_control_management}) {
            assertFalse(outletRows.contains(main.getString(lightRow)));
        }
    }

    @Test
    public void deleteDeviceIsTheLastRowAfterTheRowsOfTheType() {
        mMain = AppStarter.signInFromSettingTab(compose);
        // The floor lamp's and the heater's components add their rows after those of the file.
        for (Object[] type : new Object[][] {{"1008", DeviceModel.UP_DOWN_LIGHT}, {"1010", DeviceModel.HEATER}}) {
            openSettings((String) type[0], (DeviceModel) type[1]);
            // openSettings has just appended this screen's controller, so the last entry of
            // mOpened is the screen opened in this loop pass.
            ListView list = mOpened.get(mOpened.size() - 1).get().findViewById(android.R.id.list);
            // The adapter holds every row, whether shown or scrolled off, so this checks the true
            // last preference by its key rather than the last visible text.
            assertEquals("delete_device", ((Preference) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getKey());
        }
    }
}
