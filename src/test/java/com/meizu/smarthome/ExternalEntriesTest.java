/*
 * Plays the system's part toward the app: it binds AndroidDevicesService as the device-controls UI
 * would, and it broadcasts that the system account was removed. collect subscribes with unbounded
 * demand, gathers each Control and waits for onComplete. ids reduces controls to a sorted set, so
 * comparisons do not depend on the order they were emitted. iotState follows a device's serial to
 * its IoT record, which tests change before sign-in or check after an action.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.controls.Control;
import android.service.controls.actions.BooleanAction;
import android.service.controls.actions.ControlAction;
import android.service.controls.templates.ToggleTemplate;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.test.core.app.ApplicationProvider;

import cloud.CloudServer;
import cloud.CloudState;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.smarthome.manager.AccountStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** What the system starts: the power menu's device controls, and the removal of the Flyme account. */
@RunWith(RobolectricTestRunner.class)
public class ExternalEntriesTest {
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (main != null && !main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        } finally {
            CloudServer.stop();
            AppStarter.endProcess();
        }
    }

    /** Subscribes as the system's controls UI does, asks for everything and collects it. */
    private static List<Control> collect(Flow.Publisher<Control> publisher) {
        // A copy-on-write list accepts adds from whichever thread the publisher uses while this
        // thread waits.
        List<Control> controls = new CopyOnWriteArrayList<>();
        AtomicBoolean complete = new AtomicBoolean();
        publisher.subscribe(new Flow.Subscriber<Control>() {
            @Override public void onSubscribe(Flow.Subscription subscription) {
                // Long.MAX_VALUE is unbounded demand under the Flow rules, so the publisher may
                // send every control without further requests.
                subscription.request(Long.MAX_VALUE);
            }

            @Override public void onNext(Control control) {
                controls.add(control);
            }

            @Override public void onError(Throwable error) {
                // Any error from the publisher is raised as an assertion failure.
                throw new AssertionError(error);
            }

            @Override public void onComplete() {
                complete.set(true);
            }
        });
        // Returns only after onComplete has set the flag, so the list holds every control the
        // publisher sent.
        AppStarter.waitFor(complete::get);
        return controls;
    }

    private static TreeSet<String> ids(List<Control> controls) {
        // Sorted, with duplicate ids collapsed, so two sets compare equal whatever the emission
        // order.
        TreeSet<String> ids = new TreeSet<>();
        for (Control control : controls) {
            ids.add(control.getControlId());
        }
        return ids;
    }

    private static JsonObject iotState(String deviceId) {
        return CloudServer.state().iot(CloudState.str(CloudServer.state().device(deviceId), "serial"));
    }

    @Test
    public void thePowerMenuListsTogglesAndOpensTheAccountsSwitchableDevices() throws Exception {
        // The bedside lamp is out of reach.
        iotState("1006").addProperty("online", false);
        // The device is marked offline before sign-in, so the app sees it unreachable from the
        // start.
        main = AppStarter.signIn(compose);
        Lists.settled(main.get().findViewById(R.id.recycleView));
        TreeSet<String> switchable = new TreeSet<>();
        // Switchable devices are those whose model is light, fanLight or outlet.
        for (JsonElement e : CloudServer.state().arr("devices")) {
            if (Arrays.asList("light", "fanLight", "outlet").contains(CloudState.str(e.getAsJsonObject(), "model"))) {
                switchable.add(CloudState.str(e.getAsJsonObject(), "deviceId"));
            }
        }

        // The system binds the service and asks what can be added: the switchable devices in reach.
        AndroidDevicesService service = Robolectric.setupService(AndroidDevicesService.class);
        // Asking for everything available must offer only switchable devices that are online,
        // which is the switchable set without 1006.
        TreeSet<String> offered = ids(collect(service.createPublisherForAllAvailable()));
        TreeSet<String> inReach = new TreeSet<>(switchable);
        inReach.remove("1006");
        assertEquals(inReach, offered);

        // The user added them all: the panel shows each with its state.
        List<Control> panel = collect(service.createPublisherFor(new ArrayList<>(switchable)));
        assertEquals(switchable, ids(panel));
        Control outlet = null;
        for (Control control : panel) {
            if ("1002".equals(control.getControlId())) {
                outlet = control;
            }
            if ("1006".equals(control.getControlId())) {
                assertEquals(Control.STATUS_DISABLED, control.getStatus());
            }
        }
        assertNotNull(outlet);
        assertEquals("插座", String.valueOf(outlet.getTitle()));
        assertTrue("the outlet is off", !((ToggleTemplate) outlet.getControlTemplate()).isChecked());

        // The user switches the outlet on.
        AtomicInteger response = new AtomicInteger(-1);
        service.performControlAction("1002", new BooleanAction("tt_1002", true), response::set);
        AppStarter.waitFor(() -> response.get() != -1);
        assertEquals(ControlAction.RESPONSE_OK, response.get());
        // A successful action must leave the outlet's powerState at "1" in the cloud.
        assertEquals("1", CloudState.str(iotState("1002").getAsJsonObject("properties"), "powerState"));

        // A tap on the control opens the outlet's quick detail screen.
        Shadows.shadowOf(main.get().getApplication()).clearNextStartedActivities();
        PendingIntent tap = outlet.getAppIntent();
        tap.send();
        ActivityController<QuickDeviceDetailActivity> detail = AppStarter.openStarted(QuickDeviceDetailActivity.class);
        assertTrue(AppStarter.visibleTexts(AppStarter.screen(detail.get())).contains("插座"));
        // The detail screen and the service are not tracked by tearDown, so they are closed here.
        detail.pause().stop().destroy();
        service.onDestroy();
    }

    @Test
    public void removingTheFlymeAccountSignsTheAppOut() {
        JsonObject demo = CloudState.find(CloudServer.state().arr("accounts"), "phone", AppStarter.DEMO_PHONE);
        // The account is registered with the system using the demo account's authCode before the
        // app starts.
        AppStarter.addFlymeAccount("demo", CloudState.str(demo, "authCode"));
        main = AppStarter.startAndAgree();
        // A stored access token shows the app signed itself in from the system account; the login
        // area must then be absent.
        AppStarter.waitFor(() -> AccountStore.INSTANCE.getAccessToken() != null);
        AppStarter.pass(500);
        assertNull(main.get().findViewById(R.id.login_click_area));

        // In Settings the user removes the Flyme account; the system tells the apps.
        Context context = ApplicationProvider.getApplicationContext();
        Shadows.shadowOf(AccountManager.get(context)).removeAllAccounts();
        // Sent to this app's package with the removed account's type and name, as the system
        // reports a removal.
        context.sendBroadcast(new Intent(AccountManager.ACTION_ACCOUNT_REMOVED)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.meizu.account")
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "demo")
                .setPackage(context.getPackageName()));
        AppStarter.pass(500);

        // After the broadcast the token must be cleared and the main screen must show the
        // not-logged-in text.
        assertNull(AccountStore.INSTANCE.getAccessToken());
        assertTrue(AppStarter.visibleTexts(AppStarter.screen(main.get())).contains(main.get().getString(R.string.txt_not_login)));
    }
}
