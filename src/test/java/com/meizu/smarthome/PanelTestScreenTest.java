/*
 * Starts the app, opens the scene panel's product test screen and checks how a nearby panel's key
 * presses show there. setUp prepares the cloud server, wipes earlier app state and turns the
 * phone's radios on. openPanelTest reaches the screen through the main page and the debug screen,
 * and records each activity it starts in mOpened. tearDown destroys those activities newest first,
 * then clears the air, stops the server and ends the process.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import devices.Air;
import devices.Controller;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cloud.CloudServer;

/**
 * The scene panel's product test screen (debug screen, ten quick taps on the setting tab) with a
 * scene panel near the phone: each key pressed on the panel comes in through its encrypted adverts
 * and is shown as the mode it stands for, with the panel's address, signal and date.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelTestScreenTest {
    /**
     * Holds the activities openPanelTest starts, in start order. tearDown walks it backwards, so
     * the panel screen is destroyed before the debug and main pages under it.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        Air.phoneRadiosOn();
    }

    @After
    public void tearDown() throws Exception {
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = mOpened.get(i);
            // Skips any page the test already destroyed, so each controller is taken down only
            // once.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        Air.clear();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    private ScenePanelTestActivity openPanelTest() {
        ActivityController<MainActivity> main = AppStarter.startAndAgree();
        mOpened.add(main);
        // Ten taps on the setting tab, each followed by 500 ms passing, reveal the debug option.
        // With fewer taps the debug_option text would be missing and the tap below would find no
        // view.
        for (int i = 0; i < 10; i++) {
            main.get().findViewById(R.id.tab_setting).performClick();
            AppStarter.pass(500);
        }
        // The user has allowed Bluetooth, which the debug screen asks for.
        org.robolectric.Shadows.shadowOf((android.app.Application) androidx.test.core.app.ApplicationProvider.getApplicationContext())
                .grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_ADVERTISE,
                        android.Manifest.permission.BLUETOOTH_CONNECT);
        AppStarter.tap(AppStarter.viewWithText(AppStarter.screen(main.get()), main.get().getString(R.string.debug_option)));
        ActivityController<DebugActivity> debug = AppStarter.openStarted(DebugActivity.class);
        mOpened.add(debug);
        AppStarter.tap(AppStarter.viewWithText(AppStarter.screen(debug.get()),
                debug.get().getString(R.string.txt_scene_panel_product_test)));
        // openStarted picks up the activity the previous tap started, so each open has to come
        // right after its tap.
        ActivityController<ScenePanelTestActivity> panel = AppStarter.openStarted(ScenePanelTestActivity.class);
        mOpened.add(panel);
        return panel.get();
    }

    @Test
    public void panelKeysShowAsTheirModes() {
        // A panel at this address with the date parts 23, 12 and 17, which the screen later shows
        // as 23.12.17.
        Controller panel = new Controller("F0:22:33:44:55:77", "T21K1", 23, 12, 17);
        Air.place(panel);
        ScenePanelTestActivity screen = openPanelTest();
        TextView newest = screen.findViewById(R.id.history_one_tv);

        panel.press(17);
        // Waits up to 5 seconds for the newest history line to name the panel's address. That
        // shows the press was received and shown.
        assertTrue(Air.passUntil(() -> newest.getText().toString().contains("F0:22:33:44:55:77"), 5_000));
        assertTrue(screen.findViewById(R.id.bright_mode_tv).isPressed());
        String first = newest.getText().toString();
        // The newest line ends with the signal and the date, here ", -58, 23.12.17". The same -58
        // fills rssi_tv through the txt_product_test_signal format.
        assertTrue(first, first.contains(screen.getString(R.string.txt_bright_mode)) && first.endsWith(", -58, 23.12.17"));
        assertEquals(String.format(screen.getString(R.string.txt_product_test_signal), -58),
                ((TextView) screen.findViewById(R.id.rssi_tv)).getText().toString());

        panel.press(25);
        assertTrue(Air.passUntil(() -> newest.getText().toString().contains(screen.getString(R.string.txt_color_temp_up_mode)), 5_000));
        // The second press pushes the first line down, so history_two_tv must now hold exactly the
        // text history_one_tv had before.
        assertEquals(first, ((TextView) screen.findViewById(R.id.history_two_tv)).getText().toString());
    }
}
