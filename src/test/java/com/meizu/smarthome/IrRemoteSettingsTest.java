/*
 * A signed-in test of the settings screen of IR remote "1005". It checks that the key_model row
 * shows the model the cloud holds. It then confirms the add-shortcut dialog and checks that
 * exactly one shortcut is pinned, labelled with the device's cloud name. mScreen is set in the
 * test and closed in tearDown.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import cloud.CloudServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The IR remote's settings rows, signed in: its model, and its desktop shortcut. */
@RunWith(RobolectricTestRunner.class)
public class IrRemoteSettingsTest {
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private ActivityController<MainActivity> mMain;
    private SettingScreen mScreen;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        // setUp stops at sign-in, and the test opens the settings screen itself.
        mMain = AppStarter.signIn(compose);
    }

    @After
    public void tearDown() throws Exception {
        mScreen.close();
        mMain.pause().stop().destroy();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    @Test
    public void shortcutRowPinsTheRemoteToTheHomeScreen() {
        mScreen = SettingScreen.open(mMain, "1005");
        // The expected model is read from the cloud's device record, not written into the test.
        assertEquals(CloudServer.state().device("1005").get("model").getAsString(), String.valueOf(mScreen.row("key_model").getSummary()));
        mScreen.tap(R.string.add_desktop_shortcut);
        // The dialog is titled with the row's own label, and button1 confirms it.
        SettingScreen.press(SettingScreen.dialog(mMain.get().getString(R.string.add_desktop_shortcut)), android.R.id.button1);

        // The pin shows up in ShortcutManager's pinned list, found through the settings activity.
        List<ShortcutInfo> pinned = mScreen.activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(CloudServer.state().device("1005").get("deviceName").getAsString(), String.valueOf(pinned.get(0).getShortLabel()));
    }
}
