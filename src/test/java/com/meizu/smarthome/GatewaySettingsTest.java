/*
 * Signed-in tests of the settings rows of gateway device "1003": the Matter row of a gateway that
 * is bound and of one that is not, and the sub-device row. setUp only prepares the cloud, and each
 * test signs in itself. This lets the unbound test empty the gateway's mFabric in the cloud before
 * the app first reads it. info() gives the gateway's deviceInfo object from CloudServer.state(),
 * which the tests poll after each action.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.recyclerview.widget.RecyclerView;

import cloud.CloudServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meizu.smarthome.activity.gateway.SubDeviceListActivity;
import com.meizu.smarthome.biz.matter.activity.MatterOperationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The gateway's settings rows, signed in: Matter bind and unbind, sub-devices. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySettingsTest {
    /**
     * The key of the gateway's record in the cloud state, used by info().
     */
    private static final String GATEWAY = "03ab0c1d2e3f4a03";

    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Both fields are set inside each test, not in setUp, so tearDown checks mScreen for null.
     */
    private ActivityController<MainActivity> mMain;
    private SettingScreen mScreen;

    @Before
    public void setUp() throws Exception {
        // When the system property start.log is true, Robolectric's log output goes to the
        // console.
        if (Boolean.getBoolean("start.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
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
     * Looked up again on each call, so the polling lambdas see the cloud's current deviceInfo.
     */
    private static JsonObject info() {
        return CloudServer.state().iot(GATEWAY).getAsJsonObject("deviceInfo");
    }

    @Test
    public void matterRowOfABoundGatewayLeavesAFabric() {
        mMain = AppStarter.signIn(compose);
        mScreen = SettingScreen.open(mMain, "1003");
        // The cloud's gateway has a fabric, so the matter row's summary reads as bound.
        assertEquals(mMain.get().getString(R.string.txt_bound), String.valueOf(mScreen.row("matter").getSummary()));
        mScreen.tap(R.string.txt_matter_bind);
        ActivityController<MatterOperationActivity> page = Pages.keep(AppStarter.openStarted(MatterOperationActivity.class));
        RecyclerView fabrics = page.get().findViewById(R.id.rv_matter);
        // Polls until the fabric list has drawn its single row.
        Pages.waitWhileTimePasses(() -> fabrics.getChildCount() == 1);
        Pages.shot("matter-unbind");
        // The fabric's vendor, as the cloud names it.
        assertTrue(AppStarter.visibleTexts(fabrics).toString(), AppStarter.visibleTexts(fabrics).contains("Example Vendor"));
        // Removing the first fabric asks for confirmation in a dialog found by its tip text, and
        // button1 accepts.
        AppStarter.tap(fabrics.getChildAt(0).findViewById(R.id.tv_remove));
        SettingScreen.press(SettingScreen.dialog(mMain.get().getString(R.string.txt_matter_remove_tip)), android.R.id.button1);
        // The cloud's mFabric empties first, and only then does the list drop to zero rows.
        AppStarter.waitFor(() -> info().getAsJsonArray("mFabric").size() == 0);
        Pages.waitWhileTimePasses(() -> fabrics.getChildCount() == 0);
    }

    @Test
    public void matterRowOfAnUnboundGatewayOpensItsPairingWindowWithTheQrCode() {
        // This gateway has joined no Matter fabric yet.
        info().add("mFabric", new JsonArray());
        // Signing in after mFabric is emptied makes the app read the gateway as unbound.
        mMain = AppStarter.signIn(compose);
        mScreen = SettingScreen.open(mMain, "1003");
        assertEquals(mMain.get().getString(R.string.txt_unbind), String.valueOf(mScreen.row("matter").getSummary()));
        mScreen.tap(R.string.txt_matter_bind);
        ActivityController<MatterOperationActivity> page = Pages.keep(AppStarter.openStarted(MatterOperationActivity.class));
        // The page shows the gateway's setup codes and has it open its pairing window.
        TextView code = page.get().findViewById(R.id.tv_manual_code);
        AppStarter.waitFor(() -> "34970112332".contentEquals(code.getText()));
        // The cloud records the open pairing window as mWindowSta "1".
        AppStarter.waitFor(() -> "1".equals(info().get("mWindowSta").getAsString()));
        Pages.shot("matter-bind");
        // A drawable in the QR view shows the code was rendered.
        assertTrue(((ImageView) page.get().findViewById(R.id.iv_qr_code)).getDrawable() != null);
    }

    @Test
    public void subDeviceRowListsTheGatewaysDevices() {
        mMain = AppStarter.signIn(compose);
        mScreen = SettingScreen.open(mMain, "1003");
        mScreen.tap(R.string.txt_sub_device);
        ActivityController<SubDeviceListActivity> page = Pages.keep(AppStarter.openStarted(SubDeviceListActivity.class));
        Pages.shot("sub-devices");
        // Polls the sub-device page's visible texts until the gateway's device "灯组" is listed.
        AppStarter.waitFor(() -> AppStarter.visibleTexts(AppStarter.screen(page.get())).contains("灯组"));
    }
}
