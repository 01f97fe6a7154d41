/*
 * Signs in, opens the settings screen for "1011" and drives the wall switch's setting rows. Each
 * test then waits until the cloud server's state under SWITCH shows the change. key() and
 * deputies() read that state afresh on every call, so they can be used inside AppStarter.waitFor
 * polls. Pages opened from a row are registered with Pages.keep so tearDown can close them all.
 * tearDown closes from the top down (kept pages, then the settings screen, then the main activity)
 * and stops the server only after that.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cloud.CloudServer;
import cloud.CloudState;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meizu.smarthome.activity.smartswitch.DualControlManagerActivity;
import com.meizu.smarthome.activity.smartswitch.SmSwitchDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The wall switch's settings rows, signed in: key settings, LED, memory, dual control. */
@RunWith(RobolectricTestRunner.class)
public class SwitchSettingsTest {
    /**
     * Cloud iot id under which the switch's properties live; key(), deputies(), Pages.cloud and
     * the rcList write in the pairing test all use it.
     */
    private static final String SWITCH = "mesh_group_7";

    /**
     * Passed to AppStarter.signIn, which needs a Compose rule to drive the sign-in.
     */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private ActivityController<MainActivity> mMain;
    private SettingScreen mScreen;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        mMain = AppStarter.signIn(compose);
        // Opened anew for each test, so every test starts from the same settings screen.
        mScreen = SettingScreen.open(mMain, "1011");
    }

    @After
    public void tearDown() throws Exception {
        Pages.closeAll();
        mScreen.close();
        mMain.pause().stop().destroy();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /**
     * Reads devices[0].properties.panelInfo from the server state; index 0 is the first key and
     * index 1 the middle key that the fan-light test changes.
     */
    private static JsonObject key(int index) {
        JsonArray keys = CloudServer.state().iot(SWITCH).getAsJsonArray("devices").get(0).getAsJsonObject()
                .getAsJsonObject("properties").getAsJsonArray("panelInfo");
        return keys.get(index).getAsJsonObject();
    }

    private static JsonArray deputies() {
        // rcList is kept as a JSON string; when it is absent the list counts as empty, so the
        // pairing test can append to it and the unbind test can wait for size 0.
        String list = Pages.cloud(SWITCH, "rcList");
        return list == null ? new JsonArray() : JsonParser.parseString(list).getAsJsonArray();
    }

    /** The dual-control row, the key picked in its dialog: that key's dual-control list, loaded. */
    private ActivityController<DualControlManagerActivity> openDualControl(int keyName) {
        // keyName is a string resource id: the key's label is looked up and tapped in the dialog
        // titled dual_control_dialog_title.
        mScreen.tap(R.string.dual_control_switch_management);
        AppStarter.tap(AppStarter.viewWithText(SettingScreen.dialog(mMain.get().getString(R.string.dual_control_dialog_title)).getWindow().getDecorView(), mMain.get().getString(keyName)));
        ActivityController<DualControlManagerActivity> page = Pages.keep(AppStarter.openStarted(DualControlManagerActivity.class));
        // The page loads the key's list asynchronously; callers may only read the list or the
        // empty layout once the loading view is hidden.
        AppStarter.waitFor(() -> !page.get().findViewById(R.id.loading).isShown());
        return page;
    }

    @Test
    public void switchSettingRowRenamesAKey() {
        mScreen.tap(R.string.txt_switch_setting);
        ActivityController<SmSwitchDetailActivity> page = Pages.keep(mScreen.opened(SmSwitchDetailActivity.class));
        Pages.shot("switch-keys");
        EditText name = page.get().findViewById(R.id.ed_switch_name);
        // The first key's name as stored in the server state before any edit.
        assertEquals("主灯", name.getText().toString());
        // Typed, then the field left: the name is saved.
        name.requestFocus();
        name.setText("书桌灯");
        name.clearFocus();
        // Polls the server until the first key's keyName matches the typed text.
        AppStarter.waitFor(() -> "书桌灯".equals(CloudState.str(key(0), "keyName")));
    }

    @Test
    public void newControlTargetClearsTheKeyNameShown() {
        mScreen.tap(R.string.txt_switch_setting);
        ActivityController<SmSwitchDetailActivity> page = Pages.keep(mScreen.opened(SmSwitchDetailActivity.class));
        // The middle key, which drives the fan light, is set back to the switch's own wiring.
        AppStarter.tap(AppStarter.viewWithText(page.get().getWindow().getDecorView(), page.get().getString(R.string.txt_middle_key)));
        // A one-element array lets the lambda below store the found view, since captured locals
        // must be effectively final.
        View[] key = new View[1];
        AppStarter.waitFor(() -> {
            // Each key has its own fragment; the middle key's fragment is the one whose name field
            // shows "风扇灯".
            for (Fragment f : page.get().getSupportFragmentManager().getFragments()) {
                EditText name = f.getView() == null ? null : f.getView().findViewById(R.id.ed_switch_name);
                if (name != null && "风扇灯".equals(name.getText().toString())) {
                    key[0] = f.getView();
                }
            }
            return key[0] != null;
        });
        // Opens the chooser list (rcl_choose_list); its default-device entry sets the key back to
        // the switch's own wiring.
        key[0].findViewById(R.id.v_default_device).performClick();
        AppStarter.tap(SettingScreen.dialog(R.id.rcl_choose_list).findViewById(R.id.v_default_device));
        // Choosing the default clears the middle key's keyName on the server.
        AppStarter.waitFor(() -> "".equals(CloudState.str(key(1), "keyName")));
        // The name field shows the cleared name, so leaving it does not save the old one again.
        EditText name = key[0].findViewById(R.id.ed_switch_name);
        // A focus cycle would save the field's text; after 500 ms both the field and the server
        // must still hold the empty name.
        name.requestFocus();
        name.clearFocus();
        AppStarter.pass(500);
        assertEquals("", name.getText().toString());
        assertEquals("", CloudState.str(key(1), "keyName"));
    }

    @Test
    public void ledAndMemoryRowsSetTheSwitch() {
        mScreen.tap(R.string.txt_switch_led);
        // Each row tap is checked only through the cloud property value it produces: led becomes
        // "0" and memory becomes "1".
        AppStarter.waitFor(() -> "0".equals(Pages.cloud(SWITCH, "led")));
        mScreen.tap(R.string.txt_switch_memory);
        AppStarter.waitFor(() -> "1".equals(Pages.cloud(SWITCH, "memory")));
    }

    @Test
    public void dualControlRowPairsADeputySwitchToAKey() {
        ActivityController<DualControlManagerActivity> page = openDualControl(R.string.txt_left_key);
        Pages.shot("dual-control");
        assertTrue(page.get().findViewById(R.id.empty_layout).isShown());
        AppStarter.tap(page.get().findViewById(R.id.btn_start_pair));
        // A deputy switch's key is pressed while the left key waits: the switch reports it.
        JsonObject deputy = new JsonObject();
        deputy.addProperty("name", "Meizu Switch");
        deputy.addProperty("version", "5.8.12");
        deputy.addProperty("address", "0C:1D:2E:3F:4A:1F");
        // Uses the current time, so the reported deputy carries a fresh timestamp.
        deputy.addProperty("timestamp", System.currentTimeMillis());
        deputy.addProperty("keyindex", 0);
        deputy.addProperty("keycount", 1);
        deputy.addProperty("selfIndex", 0);
        JsonArray list = deputies();
        list.add(deputy);
        // Writing rcList into the switch's properties is how the switch reports the deputy key
        // press to the app.
        CloudServer.state().iot(SWITCH).getAsJsonObject("properties").add("rcList", list);
        Pages.waitWhileTimePasses(() -> SettingScreen.shows(R.id.iv_found_rc_bg));
        // button1 is the dialog's positive button and confirms adding the found deputy.
        SettingScreen.press(SettingScreen.dialog(R.id.iv_found_rc_bg), android.R.id.button1);
        AppStarter.waitFor(() -> page.get().findViewById(R.id.recycleView).isShown());
        // Exactly one row: the deputy just added.
        assertEquals(1, ((RecyclerView) page.get().findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }

    @Test
    public void dualControlIsUnboundFromItsList() {
        ActivityController<DualControlManagerActivity> page = openDualControl(R.string.txt_right_key);
        RecyclerView rows = page.get().findViewById(R.id.recycleView);
        // The right key starts with one deputy in the server state, shown as a single list row.
        AppStarter.waitFor(() -> rows.isShown() && rows.getChildCount() == 1);
        AppStarter.tap(rows.getChildAt(0).findViewById(R.id.unbind_btn));
        SettingScreen.press(SettingScreen.dialog(mMain.get().getString(R.string.txt_unbind_deputy_control_title)), android.R.id.button1);
        // Unbinding must first empty rcList on the server; only then is the empty layout expected.
        AppStarter.waitFor(() -> deputies().size() == 0);
        AppStarter.waitFor(() -> page.get().findViewById(R.id.empty_layout).isShown());
    }
}
