package com.meizu.smarthome;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.Switch;

import androidx.test.core.app.ApplicationProvider;

import cloud.CloudServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The hidden debug screen: ten quick taps on the setting tab show its row; it opens with its
 * switches, a switch keeps what it is set to, and a test-screen row opens that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    private ActivityController<MainActivity> mMain;
    private final List<ActivityController<? extends Activity>> mOpened = new ArrayList<>();

    /** Opens the screen the app just started and closes it after the test. */
    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = AppStarter.openStarted(screen);
        mOpened.add(controller);
        return controller.get();
    }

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
        if (mMain != null && !mMain.get().isDestroyed()) {
            mMain.pause().stop().destroy();
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** Launcher start, consent, ten quick taps on the setting tab and its debug row: the debug screen. */
    private DebugActivity openDebugScreen() {
        mMain = AppStarter.startAndAgree();
        MainActivity main = mMain.get();
        String debug = main.getString(R.string.debug_option);
        for (int i = 0; i < 9; i++) {
            main.findViewById(R.id.tab_setting).performClick();
            AppStarter.pass(500);
        }
        assertFalse(AppStarter.visibleTexts(AppStarter.screen(main)).contains(debug));
        main.findViewById(R.id.tab_setting).performClick();
        AppStarter.pass(500);

        // The user has allowed Bluetooth, which the debug screen asks for.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT);
        AppStarter.tap(AppStarter.viewWithText(AppStarter.screen(main), debug));
        return open(DebugActivity.class);
    }

    @Test
    public void tenQuickTapsShowTheDebugScreen() {
        DebugActivity screen = openDebugScreen();
        List<String> rows = AppStarter.visibleTexts(AppStarter.screen(screen));
        assertTrue(rows.containsAll(Arrays.asList(screen.getString(R.string.show_debug_entry),
                screen.getString(R.string.enable_http_log), screen.getString(R.string.txt_scene_panel_product_test))));

        assertFalse(DebugActivity.showAutoTestEntry());
        AppStarter.tap(AppStarter.viewWithText(AppStarter.screen(screen), screen.getString(R.string.show_auto_test)));
        assertTrue(DebugActivity.showAutoTestEntry());

        AppStarter.tap(AppStarter.viewWithText(AppStarter.screen(screen), screen.getString(R.string.txt_scene_panel_product_test)));
        ScenePanelTestActivity panel = open(ScenePanelTestActivity.class);
        assertTrue(AppStarter.visibleTexts(AppStarter.screen(panel)).containsAll(Arrays.asList(
                panel.getString(R.string.txt_bright_mode), panel.getString(R.string.txt_color_temp_up_mode),
                String.format(panel.getString(R.string.txt_product_test_signal), 0))));
    }

    @Test
    public void httpLogSwitchShowsOnAtFirstStartAndTheRequestsAreLogged() {
        DebugActivity screen = openDebugScreen();
        View row = AppStarter.viewWithText(AppStarter.screen(screen), screen.getString(R.string.enable_http_log));
        while (row.findViewById(android.R.id.switch_widget) == null) {
            row = (View) row.getParent();
        }
        assertTrue(((Switch) row.findViewById(android.R.id.switch_widget)).isChecked());
        // The requests of the app's start (the cloud stand-in's answers) are in the log.
        assertTrue(ShadowLog.getLogsForTag("SM_NetApiManager").stream().anyMatch(log -> log.msg.startsWith("<-- 200 ")));
    }
}
