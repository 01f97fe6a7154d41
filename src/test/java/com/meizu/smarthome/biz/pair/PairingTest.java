package com.meizu.smarthome.biz.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.smarthome.AppStarter;
import com.meizu.smarthome.BatchConfigDeviceActivity;
import com.meizu.smarthome.ConfigDeviceActivity;
import com.meizu.smarthome.PairedEarlier;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.DeviceControlActivity;
import com.meizu.smarthome.activity.pair.PairDeviceStatusActivity;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.dialog.ChooseBleGatewayDialog;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.util.AutoPairUtil;
import com.meizu.smarthome.activity.FAQDetailActivity;
import com.meizu.smarthome.Screens;
import com.meizu.smarthome.biz.pair.activity.DevicePairActivity;
import com.meizu.smarthome.biz.scan.activity.AutoScanActivity;
import com.meizu.smarthome.biz.scan.activity.DeviceGuideActivity;
import com.meizu.smarthome.biz.scan.activity.ManualScanActivity;
import com.meizu.smarthome.biz.scan.activity.MeshNodeListActivity;
import com.meizu.smarthome.compose.activity.PairFailedActivity;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexNetConfigMessage;
import com.meizu.smarthome.iot.mesh.connect.message.WelnoNexSetMeshRootNodeMessage;
import com.meizu.smarthome.iot.wifi.pick.NetPickerActivity;

import devices.Air;
import devices.MeshLight;
import devices.WifiLight;

import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.FiltersKt.hasText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cloud.CloudServer;
import cloud.CloudState;

/**
 * Pairing from the device tab's "+", signed in, with Bluetooth device stand-ins near the phone
 * (src/test/java/devices): the scan lists them, pairing registers them in the cloud stand-in. A
 * light that was reset is paired again from its control screen's offline notice. The older pairing
 * page, the gateway sheet and the factory pairing helper are also opened directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private Screens mScreens;

    @Before
    public void setUp() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        Air.phoneRadiosOn();
    }

    @After
    public void tearDown() throws Exception {
        if (mScreens != null) {
            mScreens.close();
        }
        Air.clear();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** Signed in from the launcher start, "+" on the device tab, the scan allowed to run. */
    private Activity openAddDevice() {
        mScreens = new Screens(AppStarter.signIn(compose));
        Screens.tap(mScreens.top().findViewById(R.id.add_icon));
        mScreens.follow();
        mScreens.allowPermissions();
        Air.pass(3000);
        return mScreens.top(AutoScanActivity.class);
    }

    private static View shown(Activity activity, String text) {
        View view = Screens.withText(activity.getWindow().getDecorView(), text);
        assertNotNull("not shown: " + text, view);
        return view;
    }

    /** The scan's entry of the device with this address, once the scan has listed it. */
    private static View listed(Activity scan, String mac) {
        String text = "MAC: " + mac;
        assertTrue("never listed: " + mac, Air.passUntil(() -> Screens.withText(scan.getWindow().getDecorView(), text) != null, 20_000));
        return shown(scan, text);
    }

    private void passUntilTop(Class<? extends Activity> type) {
        assertTrue("never reached " + type.getSimpleName(), Air.passUntil(() -> type.isInstance(mScreens.follow()), 120_000));
    }

    /**
     * Mesh pairing until the result page; when the app offers the account's gateways for the light,
     * the person skips them (the light stays on Bluetooth).
     */
    private void pairMeshUntil(Class<? extends Activity> type) {
        assertTrue("never reached " + type.getSimpleName(), Air.passUntil(() -> {
            Activity top = mScreens.follow();
            View skip = gatewayChoiceSkip(top);
            if (skip != null) {
                Screens.tap(skip);
            }
            return type.isInstance(top);
        }, 120_000));
    }

    private static View gatewayChoiceSkip(Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
            View skip = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.tv_skip) : null;
            if (skip != null && skip.isShown()) {
                return skip;
            }
        }
        return null;
    }

    /** The cloud's device of this serial (IoT id or mesh group id), or null. */
    private static JsonObject cloudDevice(String key, String value) {
        CloudState st = CloudServer.state();
        synchronized (st) {
            for (JsonElement e : st.arr("devices")) {
                JsonObject d = e.getAsJsonObject();
                if (d.has(key) && value.equals(d.get(key).getAsString())) {
                    return d.deepCopy();
                }
            }
        }
        return null;
    }

    /** Mesh groups registered with this light as a member. */
    private static int groupsWith(String mac) {
        CloudState st = CloudServer.state();
        int found = 0;
        synchronized (st) {
            for (String id : st.obj("iotStates").keySet()) {
                JsonObject iot = st.iot(id);
                if (iot.has("devices") && iot.get("devices").toString().contains(mac)) {
                    found++;
                }
            }
        }
        return found;
    }

    /** The iot id of the (first) mesh group holding this light, or null. */
    private static String groupWith(String mac) {
        CloudState st = CloudServer.state();
        synchronized (st) {
            for (String id : st.obj("iotStates").keySet()) {
                JsonObject iot = st.iot(id);
                if (iot.has("devices") && iot.get("devices").toString().contains(mac)) {
                    return id;
                }
            }
        }
        return null;
    }

    @Test
    public void wifiLightListedPickedPairedThenNamedInARoom() {
        WifiLight light = (WifiLight) Air.placeByName("wifi-light");
        pairUntilConnected(light);
        passUntilTop(ConfigDeviceActivity.class);

        assertEquals(Air.HOME_SSID, light.joinedSsid());
        assertTrue(light.isBound());
        JsonObject registered = cloudDevice("serial", light.iotId());
        assertNotNull(registered);
        assertEquals("22Q1", registered.get("iotName").getAsString());

        Activity config = mScreens.top();
        // The page sets its content once it has the rooms from the cloud.
        assertTrue(Air.passUntil(() -> config.findViewById(R.id.edit_device_name) != null, 10_000));
        EditText name = config.findViewById(R.id.edit_device_name);
        name.setText("Desk bulb");
        Screens.tap(shown(config, "卧室"));
        Screens.tap(config.findViewById(R.id.done_btn));
        assertTrue(Air.passUntil(() -> {
            JsonObject d = cloudDevice("serial", light.iotId());
            return "Desk bulb".equals(d.get("deviceName").getAsString()) && "卧室".equals(d.get("roomName").getAsString());
        }, 10_000));
    }

    /** The light picked from the scan and given the home network's key, until the pairing page says it is connected. */
    private void pairUntilConnected(WifiLight light) {
        Activity scan = openAddDevice();
        Screens.tap(listed(scan, light.mac));
        mScreens.follow();
        Air.pass(1000);
        Screens.tap(shown(mScreens.top(NetPickerActivity.class), Air.HOME_SSID));
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(com.meizu.smarthome.wifi.R.id.mc_input_text)).setText(Air.HOME_PASSWORD);
        Screens.tap(((AlertDialog) key).getButton(Dialog.BUTTON_POSITIVE));
        mScreens.follow();
        assertTrue(Air.passUntil(() -> shownText(mScreens.top(), mScreens.top().getString(R.string.txt_device_connected)), 20_000));
    }

    /** The failure page with this code; nothing registered, the light not bound. */
    private void failedWith(int code, WifiLight light) {
        passUntilTop(PairFailedActivity.class);
        assertEquals(code, mScreens.top().getIntent().getIntExtra("key_err_code", 0));
        assertNull(cloudDevice("serial", light.iotId()));
        assertFalse(light.isBound());
    }

    /** The failure page's "Pair again" scans anew and finds the light. */
    private void pairAgainFinds(WifiLight light) {
        performClick(compose.onNode(hasText(mScreens.top().getString(R.string.txt_repair), false, false), false));
        mScreens.follow();
        mScreens.allowPermissions();
        Activity again = mScreens.top(AutoScanActivity.class);
        assertTrue(Air.passUntil(() -> shownText(again, "MAC: " + light.mac), 10_000));
    }

    @Test
    public void lightGoingOutOfReachWhilePairingEndsOnTheFailurePageThenPairAgainScans() {
        WifiLight light = (WifiLight) Air.placeByName("wifi-light");
        pairUntilConnected(light);
        light.goOutOfReach();
        failedWith(235, light);
        // Back near the phone, "Pair again" scans anew and finds it.
        light.comeBack();
        pairAgainFinds(light);
    }

    /** Bluetooth switched off while pairing fails it (101); switched on again, "Pair again" scans anew. */
    @Test
    public void bluetoothSwitchedOffWhilePairingEndsOnTheFailurePageThenPairAgainScans() {
        WifiLight light = (WifiLight) Air.placeByName("wifi-light");
        pairUntilConnected(light);
        Air.switchBluetooth(false);
        failedWith(101, light);
        Air.switchBluetooth(true);
        pairAgainFinds(light);
    }

    /**
     * The smart-home server out of reach as the light, paired, is to be registered there: the failure
     * page offers its help, which (the server still out) opens the FAQ on pairing failures bundled with the app.
     */
    @Test
    public void registrationOutOfReachEndsOnTheFailurePageWhoseHelpOpensItsFaq() throws Exception {
        WifiLight light = (WifiLight) Air.placeByName("wifi-light");
        pairUntilConnected(light);
        AppStarter.useClosedLocalPortForHome();
        passUntilTop(PairFailedActivity.class);
        assertEquals(302, mScreens.top().getIntent().getIntExtra("key_err_code", 0));
        assertNull(cloudDevice("serial", light.iotId()));

        performClick(compose.onNode(hasText(mScreens.top().getString(R.string.txt_solution), false, false), false));
        passUntilTop(FAQDetailActivity.class);
        JsonObject faq = CloudState.find(CloudServer.state().arr("faq"), "id", "116");
        assertEquals(faq.get("name").getAsString(), ((TextView) mScreens.top().findViewById(R.id.title)).getText().toString());
        WebView page = mScreens.top().findViewById(R.id.wv_webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(faq.get("content").getAsString()));
    }

    /** The network key typed wrong: the light cannot join, and the pairing page asks for the key again; with the right key it pairs. */
    @Test
    public void wrongNetworkKeyIsAskedForAgain() {
        WifiLight light = (WifiLight) Air.placeByName("wifi-light");
        Activity scan = openAddDevice();
        Screens.tap(listed(scan, light.mac));
        mScreens.follow();
        Air.pass(1000);
        Screens.tap(shown(mScreens.top(NetPickerActivity.class), Air.HOME_SSID));
        Dialog wrong = ShadowDialog.getLatestDialog();
        ((EditText) wrong.findViewById(com.meizu.smarthome.wifi.R.id.mc_input_text)).setText("not-the-key");
        Screens.tap(((AlertDialog) wrong).getButton(Dialog.BUTTON_POSITIVE));

        assertTrue(Air.passUntil(() -> {
            mScreens.follow();
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != wrong && latest.isShowing() && latest.findViewById(com.meizu.smarthome.wifi.R.id.mc_input_text) != null;
        }, 30_000));
        mScreens.top(DevicePairActivity.class);
        assertNull(light.joinedSsid());
        assertNull(cloudDevice("serial", light.iotId()));

        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(com.meizu.smarthome.wifi.R.id.mc_input_text)).setText(Air.HOME_PASSWORD);
        Screens.tap(((AlertDialog) again).getButton(Dialog.BUTTON_POSITIVE));
        passUntilTop(ConfigDeviceActivity.class);
        assertEquals(Air.HOME_SSID, light.joinedSsid());
        assertNotNull(cloudDevice("serial", light.iotId()));
    }

    private static boolean shownText(Activity activity, String text) {
        return Screens.withText(activity.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void meshLightPairedAndRegisteredAsItsGroupThenNamedInARoom() {
        MeshLight light = (MeshLight) Air.placeByName("mesh-light");
        Activity scan = openAddDevice();

        Screens.tap(listed(scan, light.mac));
        mScreens.follow();
        mScreens.top(DevicePairActivity.class);
        pairMeshUntil(ConfigDeviceActivity.class);

        assertTrue(light.isProvisioned());
        assertTrue(light.hasAppKey());
        assertTrue(light.address() > 0);
        assertEquals(1, groupsWith(light.mac));

        String group = groupWith(light.mac);
        Activity config = mScreens.top();
        // The page sets its content once it has the rooms from the cloud.
        assertTrue(Air.passUntil(() -> config.findViewById(R.id.edit_device_name) != null, 10_000));
        ((EditText) config.findViewById(R.id.edit_device_name)).setText("Reading lamp");
        Screens.tap(shown(config, "卧室"));
        Screens.tap(config.findViewById(R.id.done_btn));
        assertTrue(Air.passUntil(() -> {
            JsonObject d = cloudDevice("serial", group);
            return d != null && "Reading lamp".equals(d.get("deviceName").getAsString()) && "卧室".equals(d.get("roomName").getAsString());
        }, 10_000));
    }

    @Test
    public void twoMeshLightsPairedInOneBatch() {
        MeshLight first = (MeshLight) Air.placeByName("mesh-light");
        MeshLight second = new MeshLight("D4:F0:EA:00:11:22", 1, 0x8870, 0x01, 1, 0, 2);
        Air.place(second);
        Activity scan = openAddDevice();

        Screens.tap(shown(scan, "灯组"));
        mScreens.follow();
        Activity nodes = mScreens.top(MeshNodeListActivity.class);
        listed(nodes, first.mac);
        listed(nodes, second.mac);
        Screens.tap(nodes.findViewById(R.id.btn_start_pair));
        pairMeshUntil(BatchConfigDeviceActivity.class);

        assertTrue(first.isProvisioned() && second.isProvisioned());
        assertTrue(first.address() != second.address());
        assertEquals(1, groupsWith(first.mac));
        assertEquals(1, groupsWith(second.mac));
    }

    /**
     * Taps the message's link. Robolectric's text layout (legacy graphics) maps no touch point into
     * the link's characters (its offsets for a horizontal position jump past them), so this makes
     * the call LinkMovementMethod makes on a tap that lands there: the link span's onClick.
     */
    private static void tapLink(TextView text) {
        assertTrue(text.getMovementMethod() instanceof android.text.method.LinkMovementMethod);
        Spanned spanned = (Spanned) text.getText();
        URLSpan[] links = spanned.getSpans(0, spanned.length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
    }

    /**
     * The account's light was reset: its control screen says it is offline and links "pair it
     * again", which leads through the guide to the scan for that light; paired on the home network
     * it comes back as the same device, online.
     */
    @Test
    public void resetLightPairedAgainFromItsControlScreen() {
        WifiLight light = (WifiLight) Air.placeByName("wifi-light");
        String deviceId = PairedEarlier.inTheAccount(light, "书房灯");
        light.resetByUser();
        mScreens = new Screens(AppStarter.signIn(compose));

        assertTrue(Air.passUntil(() -> Screens.withText(mScreens.top().getWindow().getDecorView(), "书房灯") != null, 10_000));
        Screens.tap(shown(mScreens.top(), "书房灯"));
        mScreens.follow();
        Air.pass(3000);
        mScreens.top(DeviceControlActivity.class);
        Dialog offline = ShadowDialog.getLatestDialog();
        tapLink(offline.findViewById(android.R.id.message));
        assertTrue(Air.passUntil(() -> mScreens.follow() instanceof DeviceGuideActivity, 10_000));
        Activity guide = mScreens.top();
        Screens.tap(guide.findViewById(R.id.check_box_container));
        Screens.tap(guide.findViewById(R.id.start_btn));
        mScreens.follow();
        mScreens.top(ManualScanActivity.class);
        mScreens.allowPermissions();
        assertTrue(Air.passUntil(() -> mScreens.follow() instanceof NetPickerActivity, 30_000));
        Screens.tap(shown(mScreens.top(), Air.HOME_SSID));
        Dialog key = ShadowDialog.getLatestDialog();
        ((EditText) key.findViewById(com.meizu.smarthome.wifi.R.id.mc_input_text)).setText(Air.HOME_PASSWORD);
        Screens.tap(((AlertDialog) key).getButton(Dialog.BUTTON_POSITIVE));
        passUntilTop(ConfigDeviceActivity.class);

        assertTrue(light.isBound());
        assertEquals(deviceId, cloudDevice("serial", light.iotId()).get("deviceId").getAsString());
        synchronized (CloudServer.state()) {
            assertTrue(CloudServer.state().iot(light.iotId()).get("online").getAsBoolean());
        }
    }

    @Test
    public void pairByProductTypeFindsTheLightTurnedOnAfterTheGuide() {
        Activity scan = openAddDevice();

        Screens.tap(shown(scan, "床头灯"));
        mScreens.follow();
        Activity guide = mScreens.top(DeviceGuideActivity.class);
        assertFalse(guide.findViewById(R.id.start_btn).isEnabled());
        Screens.tap(guide.findViewById(R.id.check_box_container));
        Screens.tap(guide.findViewById(R.id.start_btn));
        mScreens.follow();
        mScreens.top(ManualScanActivity.class);

        MeshLight light = (MeshLight) Air.placeByName("mesh-light");
        pairMeshUntil(ConfigDeviceActivity.class);
        assertTrue(light.isProvisioned());
        assertEquals(1, groupsWith(light.mac));
    }

    /**
     * Signed in by phone, the account has no Flyme uid yet: the older pairing page authorises it on
     * the service first and pairs for the uid that brings.
     */
    @Test
    public void olderPairingPageWithoutAUidPairsForTheUidItsAuthorisationBrings() {
        mScreens = new Screens(AppStarter.signIn(compose));
        assertNull(FlymeAccountManager.getUid());
        ScannedDeviceBean bean = new ScannedDeviceBean();
        bean.iotType = "1";
        bean.iotName = "21F1";
        mScreens.top().startActivity(PairDeviceStatusActivity.makeIntent(mScreens.top(), 0, bean, false, null, false, null));
        mScreens.follow();
        assertTrue(Air.passUntil(() -> FlymeAccountManager.getUid() != null, 10_000));
        String uid = FlymeAccountManager.getUid();
        assertTrue(Air.passUntil(() -> ShadowLog.getLogsForTag("SM_PairDeviceStatusActivity").stream()
                .anyMatch(log -> log.msg.startsWith("startPairDevice for uid: " + uid + ",")), 10_000));
    }

    /** The gateway sheet open as the screen turns: no gateway is taken as chosen, and no sheet without a listener stays. */
    @Test
    public void gatewaySheetTurnedWithTheScreenTakesNoGatewayAsChosen() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        GatewayInfo gateway = new GatewayInfo("D4:F0:EA:00:00:03", -50, 11, false, false);
        gateway.setDeviceName("网关");
        List<GatewayInfo> chosen = new ArrayList<>();
        ChooseBleGatewayDialog.show(host.get().getSupportFragmentManager(), "床头灯", new ArrayList<>(Collections.singletonList(gateway)), chosen::add);
        Air.pass(500);
        host.recreate();
        Air.pass(500);
        assertTrue(chosen.isEmpty());
        assertTrue(host.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ChooseBleGatewayDialog));
    }

    /** A factory pairing ended while the storage check is on its way: nothing is paired or reported after. */
    @Test
    public void factoryPairingEndedDuringItsStorageCheckStartsNoPairing() {
        mScreens = new Screens(AppStarter.signIn(compose));
        MeshLight gateway = new MeshLight("D4:F0:EA:00:33:44", 2, 0x8841, 0x01, 1, 0, 0);
        MzBleDevice device = MzBleDevice.from(gateway.mac, null, gateway.adverts().get(0));
        assertTrue(device.isWifiEnable() && device.getPidSku().length() == 6);
        DeviceConfigBean config = new DeviceConfigBean();
        config.name = "网关";
        List<String> told = new ArrayList<>();
        AutoPairUtil pairing = new AutoPairUtil();
        pairing.startPairDevice(device, config, Air.HOME_SSID, Air.HOME_PASSWORD, 0, new AutoPairUtil.IAutoPairListener() {
            @Override
            public void onPairDeviceFinish(boolean finish, MzBleDevice d, AddDeviceBean bean) {
                told.add("finish " + finish);
            }

            @Override
            public void onPairStateChange(String msg, MzBleDevice d) {
                told.add(msg);
            }
        });
        pairing.onDestroy();
        Air.pass(5000);
        assertEquals(Collections.emptyList(), told);
    }

    /** A node is told to leave root mode as plainly as to take it (a merge turns the old root off). */
    @Test
    public void rootNodeMessageCarriesItsEnableFlag() {
        assertEquals(1, new WelnoNexSetMeshRootNodeMessage(0xC001, true, Collections.emptyList()).getParameters()[2]);
        assertEquals(0, new WelnoNexSetMeshRootNodeMessage(0xC001, false, Collections.emptyList()).getParameters()[2]);
    }

    /** A gateway set up over mesh learns whether it is wired or on Wi-Fi. */
    @Test
    public void gatewayNetConfigOverMeshCarriesItsNetworkType() {
        App app = new App(new byte[16], 0);
        byte[] wired = new WelnoNexNetConfigMessage(app, new Node(), WelnoNexNetConfigMessage.TYPE_ETHERNET,
                "HomeWiFi", "home-wifi-2024", "10001", "", "", 1).getParameters();
        byte[] wireless = new WelnoNexNetConfigMessage(app, new Node(), WelnoNexNetConfigMessage.TYPE_WIFI,
                "HomeWiFi", "home-wifi-2024", "10001", "", "", 1).getParameters();
        assertFalse(Arrays.equals(wired, wireless));
    }
}
