/*
 * Tests the settings rows shared by all device screens, on device 1001, with MainActivity signed
 * in through AppStarter. Each test opens SettingScreen, taps a row by its string resource and then
 * works the dialog or activity that opens. It checks the result in the row's summary, in
 * CloudServer's state or in the intent started. The app's answers come in asynchronously, so
 * checks wait with AppStarter.waitFor or Pages.waitWhileTimePasses before asserting. tearDown
 * closes from the top down: the page, the settings screen, then main, the server and the process.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import cloud.CloudServer;

import com.meizu.smarthome.activity.gateway.NetInfoActivity;
import com.meizu.smarthome.util.SharedUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rows every device's settings screen has, on the seed's ceiling light 1001, signed in. */
@RunWith(RobolectricTestRunner.class)
public class CommonRowsTest {
    /**
     * An empty compose rule; signIn is given it to drive the compose sign-in UI.
     */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private ActivityController<MainActivity> mMain;
    private SettingScreen mScreen;
    /**
     * The activity a row opened, kept so tearDown destroys it; stays null when a test opens none.
     */
    private ActivityController<? extends Activity> mPage;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        // setUp always signs in, so tearDown destroys mMain without a null check.
        mMain = AppStarter.signIn(compose);
    }

    @After
    public void tearDown() throws Exception {
        if (mPage != null && !mPage.get().isDestroyed()) {
            mPage.pause().stop().destroy();
        }
        if (mScreen != null) {
            mScreen.close();
        }
        mMain.pause().stop().destroy();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    @Test
    public void renameSendsTheNewNameAndShowsIt() {
        mScreen = SettingScreen.open(mMain, "1001");
        mScreen.tap(R.string.device_name);
        // The rename dialog is found by the id of its edit field.
        Dialog dialog = SettingScreen.dialog(R.id.edit_device_name);
        EditText name = dialog.findViewById(R.id.edit_device_name);
        // 1001's name in the seed.
        assertEquals("吸顶灯", name.getText().toString());
        name.setText("书房灯");
        // button1 is the dialog's positive button.
        SettingScreen.press(dialog, android.R.id.button1);

        // The row's summary is checked first, then the name stored on the server, so both the
        // screen and the cloud must carry it.
        AppStarter.waitFor(() -> "书房灯".contentEquals(String.valueOf(mScreen.row("device_name").getSummary())));
        assertEquals("书房灯", CloudServer.state().device("1001").get("deviceName").getAsString());
    }

    @Test
    public void roomRowMovesTheDeviceToThePickedRoom() {
        mScreen = SettingScreen.open(mMain, "1001");
        mScreen.tap(R.string.device_room);
        ActivityController<SelectRoomActivity> rooms = mScreen.opened(SelectRoomActivity.class);
        mPage = rooms;
        // The room is picked by its visible name. Confirming finishes the picker, and resultOf
        // hands its result back to the settings screen.
        AppStarter.tap(AppStarter.viewWithText(AppStarter.screen(rooms.get()), "卧室"));
        AppStarter.tap(rooms.get().findViewById(R.id.confirm_btn));
        assertTrue(rooms.get().isFinishing());
        mScreen.resultOf(rooms);

        AppStarter.waitFor(() -> "卧室".contentEquals(String.valueOf(mScreen.row("device_room").getSummary())));
        // The picked room is expected as roomId 2 in the server's state.
        assertEquals(2, CloudServer.state().device("1001").get("roomId").getAsLong());
    }

    @Test
    public void deleteRowUnregistersTheDeviceAfterConfirming() {
        mScreen = SettingScreen.open(mMain, "1001");
        mScreen.tap(R.string.delete_device);
        // The confirm dialog is found by its prompt text; button1 confirms the deletion.
        SettingScreen.press(SettingScreen.dialog(mMain.get().getString(R.string.delete_device_prompt)), android.R.id.button1);

        // Once the settings activity finishes, the device must be gone from the server and the
        // activity's result code must be 10.
        AppStarter.waitFor(() -> mScreen.activity.isFinishing());
        assertNull(CloudServer.state().device("1001"));
        assertEquals(10, org.robolectric.Shadows.shadowOf(mScreen.activity).getResultCode());
    }

    @Test
    public void netInfoRowShowsTheDevicesNetwork() {
        mScreen = SettingScreen.open(mMain, "1001");
        mScreen.tap(R.string.txt_net_info);
        mPage = mScreen.opened(NetInfoActivity.class);
        List<String> texts = AppStarter.visibleTexts(AppStarter.screen(mPage.get()));
        // The list is the failure message, so a miss shows what the page did show.
        assertTrue(texts.toString(), texts.contains("home"));
    }

    @Test
    public void userHelpRowListsTheQuestionsOfTheDevicesProduct() {
        mScreen = SettingScreen.open(mMain, "1001");
        mScreen.tap(R.string.user_help);
        mPage = mScreen.opened(DeviceUserHelpActivity.class);
        // The question text comes from the server, so this waits until the help list has loaded.
        AppStarter.waitFor(() -> AppStarter.visibleTexts(AppStarter.screen(mPage.get())).contains("吸顶灯如何调节色温？"));
    }

    @Test
    public void firmwareRowOpensTheUpdatePageOfTheDevice() {
        mScreen = SettingScreen.open(mMain, "1001");
        // The screen checks the light's firmware as it opens; the row then reads that a new one is there.
        String newVersion = mMain.get().getString(R.string.find_new_version);
        // The firmware check takes app time to answer, so this waits until the row's summary reads
        // the find_new_version string before tapping.
        Pages.waitWhileTimePasses(() -> newVersion.contentEquals(String.valueOf(mScreen.row("device_firmware_update").getSummary())));
        mScreen.tap(R.string.device_firmware_update);
        // The update page itself is the firmware-update part's.
        Intent update = SettingScreen.started();
        // Only the intent is checked, not the page: it must target OTAUpdateActivity and carry the
        // device id.
        assertEquals(OTAUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("1001", update.getStringExtra("device_id"));
    }

    @Test
    public void desktopShortcutRowPinsAShortcutToTheDevice() {
        // As the debug screen's switch stores it.
        SharedUtil.setBoolean("show_short_cut_entry", true);
        mScreen = SettingScreen.open(mMain, "1001");
        mScreen.tap(R.string.add_desktop_shortcut);
        // The launcher's answer once pinned (the shortcut shadow sends it) shows the added tip.
        AppStarter.waitFor(() -> mScreen.activity.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));

        // Exactly one shortcut is pinned, labelled with the device name and opening
        // QuickDeviceDetailActivity.
        List<ShortcutInfo> pinned = mScreen.activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("吸顶灯", String.valueOf(pinned.get(0).getShortLabel()));
        assertEquals(QuickDeviceDetailActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }
}
