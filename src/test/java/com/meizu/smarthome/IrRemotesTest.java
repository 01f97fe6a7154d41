package com.meizu.smarthome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;


import cloud.CloudServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meizu.smarthome.biz.ir.activity.IrRemoteControlActivity;
import com.meizu.smarthome.biz.ir.ui.CircleSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import phone.IrEmitter;

/**
 * The IR remote tasks from the launcher start, signed in, on a phone with the IR emitter stand-in and
 * a Flyme account: each ends in what the emitter sent or what the cloud stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrEmitter.class)
public class IrRemotesTest {
    /** The gateway 1003 of the cloud stand-in's seed, and its IoT id. */
    private static final String GATEWAY = "03ab0c1d2e3f4a03";

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppStarter.forgetEarlierRuns();
        AppStarter.useCloudStandIn();
        IrEmitter.setFitted(true);
        IrEmitter.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** G1: the IR tab lists the phone's remotes; one is dragged up, one renamed, one deleted. */
    @Test
    public void theIrTabListsReordersRenamesAndDeletesRemotes() {
        IrPhone.cloudHoldsPhoneRemote("2001", "1001", 1, "Living room TV");
        IrPhone.cloudHoldsPhoneRemote("2002", "2001", 2, "Bedroom AC");
        IrPhone.cloudHoldsPhoneRemote("2003", "3001", 3, "Desk fan");
        main = IrPhone.startSignedIn();
        RecyclerView list = main.get().findViewById(R.id.rv_remote);
        assertEquals(Arrays.asList("Living room TV", "Bedroom AC", "Desk fan"), IrPhone.rowNames(list));

        // A long press picks up the AC (row 2, under the title's row); dropped on the TV's place it goes first.
        IrPhone.drag(list, 2, 1);
        assertEquals(Arrays.asList("Bedroom AC", "Living room TV", "Desk fan"), IrPhone.rowNames(list));
        AppStarter.waitFor(() -> CloudServer.state().root.get("deviceOrder").getAsString().endsWith("2002,2001,2003"));

        // Held without moving, the fan is selected and the menu comes up: renamed through the name dialog.
        IrPhone.longPress(list, 3);
        main.get().findViewById(R.id.menu_rename_device).performClick();
        IrPhone.settle();
        Dialog rename = AppStarter.shownDialog();
        ((EditText) rename.findViewById(R.id.edit_device_name)).setText("Study fan");
        AppStarter.agree(rename);
        AppStarter.waitFor(() -> IrPhone.cloudDevice("Study fan") != null);
        assertEquals("2003", IrPhone.cloudDevice("Study fan").get("deviceId").getAsString());

        // The AC is selected and deleted after the confirmation.
        IrPhone.longPress(list, 1);
        main.get().findViewById(R.id.menu_delete_device).performClick();
        IrPhone.settle();
        AppStarter.agree(AppStarter.shownDialog());
        AppStarter.waitFor(() -> IrPhone.cloudDevice("Bedroom AC") == null);
        IrPhone.settle();
        assertEquals(Arrays.asList("Living room TV", "Study fan"), IrPhone.rowNames(list));
    }

    /** G3: a key of each kind of remote the code has a control screen for goes out as that key's code. */
    @Test
    public void eachKindOfRemoteSendsThePressedKeysCode() {
        // name, code data id, appliance type, key view, key type
        Object[][] kinds = {
                {"Living room TV", "1001", 1, R.id.v_vol_up, 809},
                {"Bedroom AC", "2001", 2, R.id.v_power, 800},
                {"Desk fan", "3001", 3, R.id.v_wind_vel, 838},
                {"Projector", "4001", 4, R.id.v_menu, 822},
                {"Cable box", "5001", 5, R.id.v_pro_down, 808},
                {"DVD player", "6001", 6, R.id.iv_play_pause, 826},
                {"Amplifier", "9001", 9, R.id.v_vol_down, 810},
                {"Media box", "11001", 11, R.id.v_home, 1010},
        };
        int deviceId = 2001;
        for (Object[] kind : kinds) {
            IrPhone.cloudHoldsPhoneRemote(String.valueOf(deviceId++), (String) kind[1], (int) kind[2], (String) kind[0]);
        }
        main = IrPhone.startSignedIn();

        for (Object[] kind : kinds) {
            IrEmitter.clear();
            IrPhone.tap(main.get(), (String) kind[0]);
            Activity control = IrPhone.follow();
            assertTrue(kind[0] + " opens its remote", control instanceof IrRemoteControlActivity);
            control.findViewById((int) kind[3]).performClick();
            IrPhone.settle();

            List<IrEmitter.Transmission> sent = IrEmitter.sent();
            assertEquals(kind[0] + ": one transmission", 1, sent.size());
            assertEquals(38000, sent.get(0).frequency);
            assertArrayEquals(kind[0] + ": the key's code", IrPhone.codeOf((String) kind[1], (int) kind[4]), sent.get(0).pattern);
            control.finish();
            IrPhone.settle();
        }
    }

    /** G3 through the gateway: a key of the gateway's remote 1005 reaches the cloud's rmt/command.do for the gateway. */
    @Test
    public void aGatewayRemotesKeyReachesTheGateway() {
        main = IrPhone.startSignedIn();
        main.get().findViewById(R.id.tab_device).performClick();
        IrPhone.tap(main.get(), "电视遥控");
        Activity control = IrPhone.follow();
        assertTrue(control instanceof IrRemoteControlActivity);
        control.findViewById(R.id.v_vol_up).performClick();
        AppStarter.waitFor(() -> CloudServer.state().iot(GATEWAY).has("lastIrSend"));

        JsonArray sent = CloudServer.state().iot(GATEWAY).getAsJsonArray("lastIrSend");
        assertEquals(1, sent.size());
        JsonObject frame = sent.get(0).getAsJsonObject();
        assertEquals("38000", frame.get("freq").getAsString());
        assertEquals(gatewayData(IrPhone.codeOf("1001", 809)), frame.get("data").getAsString());
        assertTrue("nothing from the phone's emitter", IrEmitter.sent().isEmpty());
    }

    /** The gateway takes a pattern as 16-bit little-endian units of 4 microseconds, in Base64. */
    private static String gatewayData(int[] pattern) {
        byte[] bytes = new byte[pattern.length * 2];
        for (int i = 0; i < pattern.length; i++) {
            bytes[2 * i] = (byte) (pattern[i] / 4);
            bytes[2 * i + 1] = (byte) (pattern[i] / 4 >> 8);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * G2: a TV remote added from the IR tab: category, brand, power match, its keys tested through the
     * emitter and confirmed in the dialog, then downloaded and registered, named and put in a room.
     */
    @Test
    public void aTvRemoteIsAddedByBrand() {
        main = IrPhone.startSignedIn();
        main.get().findViewById(R.id.btn_add_ir_remote).performClick();
        IrPhone.settle();
        pickCategory(main.get(), R.string.ir_tv);
        Activity brands = IrPhone.follow();
        AppStarter.agree(AppStarter.shownDialog()); // the search tip, once
        IrPhone.tap(brands, "星河");
        Activity power = IrPhone.follow();
        IrPhone.tap(power, power.getString(com.meizu.smarthome.ir.R.string.ir_pair_power_off));
        Activity pair = IrPhone.follow();

        // Power first (it is off), then the key that tells the brand's two TV remotes apart.
        testKeysUntilMatched(pair);
        List<IrEmitter.Transmission> sent = IrEmitter.sent();
        assertEquals(2, sent.size());
        assertArrayEquals(IrPhone.codeOf("1001", 800), sent.get(0).pattern);
        assertArrayEquals(IrPhone.codeOf("1001", 807), sent.get(1).pattern);

        JsonObject added = IrPhone.cloudDevice("星河" + pair.getString(R.string.ir_tv));
        assertNotNull("registered in the cloud", added);
        assertEquals("rmt_id_1001_1001_00000000", added.get("serial").getAsString());
        assertEquals("1", added.get("type").getAsString());
        assertEquals("XH-TV100", added.get("model").getAsString());

        nameAndRoom(IrPhone.follow(), "Living room TV", "卧室");
        assertEquals("卧室", added.get("roomName").getAsString());
        assertEquals("Living room TV", added.get("deviceName").getAsString());
        assertTrue("its remote opens", IrPhone.follow() instanceof IrRemoteControlActivity);
    }

    /** G2 for a set-top box: the provider chosen from the city's list is downloaded and registered. */
    @Test
    public void aSetTopBoxRemoteIsAddedByCityProvider() {
        main = IrPhone.startSignedIn();
        main.get().findViewById(R.id.btn_add_ir_remote).performClick();
        IrPhone.settle();
        pickCategory(main.get(), com.meizu.smarthome.ir.R.string.ir_stb);
        Activity providers = IrPhone.follow();
        IrPhone.tap(providers, "远山 YS-STB1");

        JsonObject added = IrPhone.cloudDevice("远山" + providers.getString(com.meizu.smarthome.ir.R.string.ir_stb));
        assertNotNull("registered in the cloud", added);
        assertEquals("rmt_id_5001_5001_00000000", added.get("serial").getAsString());
        assertEquals("5", added.get("type").getAsString());
        assertTrue(IrPhone.follow() instanceof ConfigDeviceActivity);
    }

    /** G2 through the gateway 1003: its keys tested through the gateway, the remote registered under it. */
    @Test
    public void aFanRemoteIsAddedThroughTheGateway() {
        main = IrPhone.startSignedIn();
        main.get().findViewById(R.id.tab_device).performClick();
        IrPhone.tap(main.get(), "网关");
        Activity gateway = IrPhone.follow();
        gateway.findViewById(R.id.btn_add_ir_rc).performClick();
        IrPhone.settle();
        pickCategory((FragmentActivity) gateway, com.meizu.smarthome.ir.R.string.ir_fan);
        Activity brands = IrPhone.follow();
        AppStarter.agree(AppStarter.shownDialog());
        IrPhone.tap(brands, "青禾");
        Activity pair = IrPhone.follow();

        testKeysUntilMatched(pair);
        JsonArray tested = CloudServer.state().iot(GATEWAY).getAsJsonArray("lastIrSend");
        assertEquals(gatewayData(IrPhone.codeOf("3001", 800)), tested.get(0).getAsJsonObject().get("data").getAsString());
        assertTrue("nothing from the phone's emitter", IrEmitter.sent().isEmpty());

        JsonObject added = IrPhone.cloudDevice("青禾" + pair.getString(com.meizu.smarthome.ir.R.string.ir_fan));
        assertNotNull("registered in the cloud", added);
        assertEquals("rmt_id_3001_3001_" + GATEWAY, added.get("serial").getAsString());
        assertEquals("3", added.get("type").getAsString());
        assertEquals("the gateway's room", "客厅", added.get("roomName").getAsString());
    }

    /**
     * G4: a remote's desktop shortcut, added from its settings, opens that remote from MainActivity;
     * so does the mzsmarthome://remote_control link another app sends.
     */
    @Test
    public void theShortcutAndTheLinkOpenTheRemote() {
        IrPhone.cloudHoldsPhoneRemote("2001", "1001", 1, "Living room TV");
        main = IrPhone.startSignedIn();
        pinFromSettings("Living room TV");

        List<ShortcutInfo> pinned = main.get().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Living room TV", pinned.get(0).getShortLabel().toString());
        main.newIntent(pinned.get(0).getIntent());
        IrPhone.settle();
        Activity fromShortcut = IrPhone.follow();
        assertTrue("the shortcut opens the remote", fromShortcut instanceof IrRemoteControlActivity);
        assertEquals("1001", fromShortcut.getIntent().getStringExtra("remoteId"));
        assertEquals("2001", fromShortcut.getIntent().getStringExtra("deviceId"));
        fromShortcut.finish();

        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mzsmarthome://remote_control?type=1&remoteId=1001&deviceId=2001&gatewayRemoteId=&gatewayDeviceId=")))
                .setup();
        IrPhone.settle();
        Activity fromLink = IrPhone.follow();
        assertTrue("the link opens the remote", fromLink instanceof IrRemoteControlActivity);
        fromLink.findViewById(R.id.v_power).performClick();
        IrPhone.settle();
        assertArrayEquals(IrPhone.codeOf("1001", 800), IrEmitter.sent().get(0).pattern);
    }

    /** G4: deleting one of two remotes from the IR tab disables its shortcut only. */
    @Test
    public void deletingARemoteDisablesOnlyItsShortcut() {
        IrPhone.cloudHoldsPhoneRemote("2001", "1001", 1, "Living room TV");
        IrPhone.cloudHoldsPhoneRemote("2002", "2001", 2, "Bedroom AC");
        main = IrPhone.startSignedIn();
        pinFromSettings("Living room TV");
        pinFromSettings("Bedroom AC");

        IrPhone.longPress(main.get().findViewById(R.id.rv_remote), 2);
        main.get().findViewById(R.id.menu_delete_device).performClick();
        IrPhone.settle();
        AppStarter.agree(AppStarter.shownDialog());
        AppStarter.waitFor(() -> IrPhone.cloudDevice("Bedroom AC") == null);
        IrPhone.settle();
        assertEquals(2, main.get().getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
        // The launcher's disabled shortcuts (the shortcut shadow keeps them apart, their info unchanged).
        Map<String, ShortcutInfo> disabled = ReflectionHelpers.getStaticField(ShadowShortcutManager.class, "disabledPinnedShortcuts");
        assertEquals(Arrays.asList("Bedroom AC"), disabled.values().stream().map(s -> String.valueOf(s.getShortLabel())).collect(Collectors.toList()));
    }

    /** The extra keys sheet open as the remote's screen is recreated (rotation) does not come back without its keys' listener. */
    @Test
    public void theExtraKeysSheetClosesWhenItsScreenIsRecreated() {
        IrPhone.cloudHoldsPhoneRemote("2001", "1001", 1, "Living room TV");
        main = IrPhone.startSignedIn();
        IrPhone.tap(main.get(), "Living room TV");
        Intent open = shadowOf((android.app.Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        ActivityController<IrRemoteControlActivity> control = Robolectric.buildActivity(IrRemoteControlActivity.class, open).setup();
        IrPhone.settle();
        control.get().findViewById(R.id.v_more).performClick();
        IrPhone.settle();
        assertNotNull(control.get().getSupportFragmentManager().findFragmentByTag("SM_ExtraKeyDialog"));

        control.recreate();
        IrPhone.settle();
        assertNull(control.get().getSupportFragmentManager().findFragmentByTag("SM_ExtraKeyDialog"));
        control.pause().stop().destroy();
    }

    /** The AC's temperature ring set to progress 0, the start of its arc, holds it: a tap in its gap reports 0. */
    @Test
    public void theTemperatureRingTakesProgressZero() {
        CircleSeekBar ring = new CircleSeekBar(ApplicationProvider.getApplicationContext());
        int[] reported = {-1};
        ring.setOnProgressListener(progress -> reported[0] = progress);
        ring.setEnable(true);
        ring.setCurrProgress(50);
        ring.setCurrProgress(0);
        ring.measure(0, 0);
        ring.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ring.getMeasuredWidth() / 2f, ring.getMeasuredHeight() - 1, 0));
        assertEquals(0, reported[0]);
    }

    /**
     * The remote's settings opened from its control screen, and its desktop shortcut added there: the
     * launcher's answer (the shortcut shadow sends it once pinned) shows the added tip.
     */
    private void pinFromSettings(String name) {
        ShadowToast.reset();
        IrPhone.tap(main.get(), name);
        Activity control = IrPhone.follow();
        shadowOf(control).clickMenuItem(R.id.menu_settings);
        IrPhone.settle();
        Activity settings = IrPhone.follow();
        IrPhone.tap(settings, settings.getString(R.string.add_desktop_shortcut));
        AppStarter.agree(AppStarter.shownDialog());
        AppStarter.waitFor(() -> settings.getString(R.string.add_success).equals(ShadowToast.getTextOfLatestToast()));
        control.finish();
        settings.finish();
        IrPhone.settle();
    }

    /** The category dialog's entry with that name. */
    private static void pickCategory(FragmentActivity activity, int name) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SM_IrCategoryDialog");
        IrPhone.tap(dialog.requireDialog(), activity.getString(name));
    }

    /** Presses the key the pair page shows and answers "yes, it reacted", until the page is done. */
    private static void testKeysUntilMatched(Activity pair) {
        for (int i = 0; i < 5 && !pair.isFinishing(); i++) {
            pair.findViewById(R.id.iv_key).performClick();
            IrPhone.settle();
            AppStarter.agree(AppStarter.shownDialog());
            IrPhone.settle();
        }
        assertTrue("matched", pair.isFinishing());
    }

    /** The name and room page after the registration. */
    private static void nameAndRoom(Activity config, String name, String room) {
        assertTrue(config instanceof ConfigDeviceActivity);
        EditText edit = config.findViewById(R.id.edit_device_name);
        edit.setText(name);
        IrPhone.tap(config, room);
        config.findViewById(R.id.done_btn).performClick();
        AppStarter.waitFor(() -> config.isFinishing());
        IrPhone.settle();
    }
}
