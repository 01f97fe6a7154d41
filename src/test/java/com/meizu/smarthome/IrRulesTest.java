package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import cloud.CloudServer;

import com.meizu.smarthome.biz.ir.activity.IrPairFailedActivity;
import com.meizu.smarthome.biz.ir.activity.IrRemoteControlActivity;
import com.meizu.smarthome.net.NetApiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

import phone.IrEmitter;

/** The rules the IR remote screens rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IrEmitter.class)
public class IrRulesTest {
    private static final String GATEWAY = "03ab0c1d2e3f4a03";

    /**
     * Destroyed by tearDown unless the test has already destroyed it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppStarter.forgetEarlierRuns();
        AppStarter.useCloudStandIn();
        // Each test starts with an emitter on the phone and no transmissions recorded.
        IrEmitter.setFitted(true);
        IrEmitter.clear();
    }

    @After
    public void tearDown() throws Exception {
        // The tab test switches the emitter off midway, so a failure before it switches back would
        // otherwise leave it off.
        IrEmitter.setFitted(true);
        // The isDestroyed check skips a controller the test already took through destroy.
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** The IR tab needs both an emitter and a Flyme account on the phone. */
    @Test
    public void theIrTabShowsOnlyWithAnEmitterAndAFlymeAccount() {
        // Signed in without a Flyme account, the emitter alone is not enough.
        main = AppStarter.startAndAgree();
        assertEquals("emitter, no Flyme account", View.GONE, main.get().findViewById(R.id.tab_ir).getVisibility());
        main.pause().stop().destroy();

        // The account is added before the next start, and the emitter removed, so this start
        // checks the account alone.
        AppStarter.addFlymeAccount("demo", "demo-auth-code");
        IrEmitter.setFitted(false);
        main = AppStarter.start();
        IrPhone.settle();
        assertEquals("Flyme account, no emitter", View.GONE, main.get().findViewById(R.id.tab_ir).getVisibility());
        main.pause().stop().destroy();

        // With both present the tab shows.
        IrEmitter.setFitted(true);
        main = AppStarter.start();
        IrPhone.settle();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tab_ir).getVisibility());
    }

    /** The IR-code download out of reach: the match ends on the failure page and nothing is registered. */
    @Test
    public void aFailedDownloadEndsOnTheFailurePage() throws IOException {
        main = IrPhone.startSignedIn();
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the IR-code download's connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(NetApiManager.PROP_IR_CODE_URL, "http://localhost:" + closed.getLocalPort() + "/ircode/");
        }
        // The device count before the attempt, so the end can show that nothing was registered.
        int devices = CloudServer.state().arr("devices").size();
        main.get().findViewById(R.id.btn_add_ir_remote).performClick();
        IrPhone.settle();
        DialogFragment categories = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("SM_IrCategoryDialog");
        IrPhone.tap(categories.requireDialog(), main.get().getString(com.meizu.smarthome.ir.R.string.ir_fan));
        Activity brands = IrPhone.follow();
        AppStarter.agree(AppStarter.shownDialog());
        IrPhone.tap(brands, "青禾");
        Activity pair = IrPhone.follow();
        // One tested key, confirmed as reacting, is enough to end the match here and start the
        // download.
        pair.findViewById(R.id.iv_key).performClick();
        IrPhone.settle();
        AppStarter.agree(AppStarter.shownDialog());
        // The download runs in the background, so the pair page finishes some time after the
        // confirmation.
        AppStarter.waitFor(pair::isFinishing);

        Activity failed = IrPhone.follow();
        assertTrue(failed instanceof IrPairFailedActivity);
        assertEquals(devices, CloudServer.state().arr("devices").size());
        // The repair button finishes the failure page, returning to the page before it.
        failed.findViewById(R.id.v_repair).performClick();
        assertTrue("repair goes back", failed.isFinishing());
    }

    /**
     * An offline gateway: its remote's card says the remote can't send and opens nothing; opened by
     * its link, the remote's screen says the gateway is offline and a key the cloud refuses shows an error.
     */
    @Test
    public void anOfflineGatewaysRemoteSendsNothing() {
        // Set before the app starts, so the device tab loads the gateway as offline.
        CloudServer.state().iot(GATEWAY).addProperty("online", false);
        main = IrPhone.startSignedIn();
        main.get().findViewById(R.id.tab_device).performClick();
        // the card greys out once the gateway's state has come
        AppStarter.waitFor(() -> card(main.get(), "电视遥控").getAlpha() < 1);
        IrPhone.tap(main.get(), "电视遥控");
        // The tap only shows the toast; no activity is started.
        assertEquals(main.get().getString(R.string.txt_not_support_ir_emit), ShadowToast.getTextOfLatestToast());
        assertNull(IrPhone.follow());

        // A link naming the gateway's ids opens the remote as one sent through that gateway, even
        // while it is offline.
        main.newIntent(link("type=1&remoteId=1001&deviceId=1005&gatewayRemoteId=1001&gatewayDeviceId=" + GATEWAY));
        IrPhone.settle();
        Activity control = IrPhone.follow();
        assertTrue(control instanceof IrRemoteControlActivity);
        Dialog prompt = IrPhone.shownAlert();
        assertEquals(control.getString(R.string.gateway_is_offline), String.valueOf(AppStarter.title(prompt)));
        AppStarter.agree(prompt);

        // The key goes to the cloud, which refuses it: the screen shows the error toast and the
        // gateway never gets a frame.
        control.findViewById(R.id.v_vol_up).performClick();
        AppStarter.waitFor(() -> control.getString(R.string.operate_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(CloudServer.state().iot(GATEWAY).has("lastIrSend"));
    }

    /** At fifteen remotes the IR tab adds no more: a tip instead of the category dialog. */
    @Test
    public void fifteenRemotesAreTheMost() {
        // Device ids 2001 to 2015, all with the same code data and TV type.
        for (int i = 0; i < 15; i++) {
            IrPhone.cloudHoldsPhoneRemote(String.valueOf(2001 + i), "1001", 1, "TV " + i);
        }
        main = IrPhone.startSignedIn();
        // The add icon is the entry that checks the limit here.
        main.get().findViewById(R.id.add_icon).performClick();
        IrPhone.settle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("SM_IrCategoryDialog"));
        assertEquals(main.get().getString(R.string.txt_ir_remote_max_tip), ShadowToast.getTextOfLatestToast());
    }

    /** A link to a remote the account no longer holds opens nothing; one without its ids opens the IR tab. */
    @Test
    public void linksToNoRemoteOpenNoRemote() {
        main = IrPhone.startSignedIn();
        // The device tab is selected first, so the later check shows that the link moved to the IR
        // tab.
        main.get().findViewById(R.id.tab_device).performClick();
        IrPhone.settle();
        // Device 2999 is not among the account's remotes.
        main.newIntent(link("type=1&remoteId=1001&deviceId=2999&gatewayRemoteId=&gatewayDeviceId="));
        IrPhone.settle();
        assertNull("removed remote", IrPhone.follow());

        // An empty remoteId.
        main.newIntent(link("type=1&remoteId=&deviceId=2999"));
        IrPhone.settle();
        assertNull(IrPhone.follow());
        assertTrue("the IR tab", main.get().findViewById(R.id.text_ir).isSelected());
        assertFalse(main.get().findViewById(R.id.text_device).isSelected());
    }

    /** The content of the device tab's card that shows that name. */
    private static View card(Activity activity, String name) {
        View view = IrPhone.find(AppStarter.screen(activity), name);
        while (view.getId() != R.id.content_container) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Builds the ACTION_VIEW intent another app would send, with the given query appended to the
     * remote_control address.
     */
    private static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mzsmarthome://remote_control?" + query));
    }
}
