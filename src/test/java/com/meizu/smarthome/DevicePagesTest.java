package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.device.LightDeviceManager;
import com.meizu.smarthome.util.SharedUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** Pages and commands of the seed's single ceiling light, signed in to the demo account (stubs/cloud). */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest {
    private static final String LIGHT = "1001";
    private static final String LIGHT_IOT_ID = "03ab0c1d2e3f4a01";

    /**
     * Only one page is kept here. The help test's second page is destroyed inside the test itself.
     */
    private ActivityController<?> mController;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        AppStarter.goOnline();
        AccountStore.INSTANCE.doLogin(ApplicationProvider.getApplicationContext(),
                "demo-refresh-token", "demo-access-token", "10001", false);
        // Stays null until the fetch callback runs, which lets the wait below tell "not answered
        // yet" apart from any answer.
        AtomicReference<Boolean> fetched = new AtomicReference<>();
        DeviceManager.fetchAllDevices((ok, devices) -> fetched.set(ok));
        AppStarter.waitFor(() -> fetched.get() != null);
        AtomicReference<Map<String, DeviceStatus>> status = new AtomicReference<>();
        DeviceManager.fetchAllDevicesStatus(status::set);
        AppStarter.waitFor(() -> status.get() != null);
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    private static Intent nextStarted() {
        // Robolectric's getNextStartedActivity removes and returns the oldest Intent started since
        // it was last read.
        Intent intent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    /** A finger's tap on the view's centre, given to its window. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre is the window position plus half the size. For example, a view at (100, 40)
        // sized 200x60 is tapped at (200, 70).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // Sending down and up at the same point to the root lets normal touch dispatch find the
        // view, as a real tap would. The up comes 50 ms after the down.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppStarter.pass(500);
    }

    /**
     * Depth-first search in child order. It returns the first TextView whose text matches
     * character for character, or null if there is none.
     */
    private static TextView textView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void helpListsTheLightsProductAndOpensItsQuestions() {
        ActivityController<AllUserHelpActivity> help = Robolectric.buildActivity(AllUserHelpActivity.class).setup();
        mController = help;
        View screen = AppStarter.screen(help.get());
        // The product row of the light (its FAQ type), under the general questions: the list
        // scrolled towards its end, as a finger would.
        RecyclerView list = help.get().findViewById(R.id.recycleView);
        // Each try scrolls down by one list height and passes 100 ms so new rows get bound,
        // stopping once the product row exists.
        AppStarter.waitFor(() -> {
            list.scrollBy(0, list.getHeight());
            AppStarter.pass(100);
            return textView(screen, "灯") != null;
        });
        tap(textView(screen, "灯"));
        Intent intent = nextStarted();
        assertEquals(DeviceUserHelpActivity.class.getName(), intent.getComponent().getClassName());

        // The product page is built from the Intent the tap started, so it receives the same
        // extras.
        ActivityController<DeviceUserHelpActivity> product = Robolectric.buildActivity(DeviceUserHelpActivity.class, intent).setup();
        AppStarter.waitFor(() -> textView(AppStarter.screen(product.get()), "吸顶灯如何调节色温？") != null);
        product.pause().stop().destroy();
    }

    @Test
    public void autoTestRowOfTheDebugSwitchOpensAutoTestForTheDevice() {
        // As the debug page's switch stores it.
        SharedUtil.setBoolean("show_auto_test_entry", true);
        ActivityController<DeviceSettingActivity> setting = Robolectric.buildActivity(DeviceSettingActivity.class,
                DeviceSettingActivity.makeIntent(ApplicationProvider.getApplicationContext(), LIGHT, "22Q1", DeviceModel.LIGHT)).setup();
        mController = setting;
        AppStarter.pass(500);
        // The settings rows live in the PreferenceFragment held in R.id.root. A null row means the
        // row is hidden.
        PreferenceFragment page = (PreferenceFragment) setting.get().getFragmentManager().findFragmentById(R.id.root);
        Preference row = page.findPreference("auto_test");
        assertNotNull("the row is shown behind the debug switch", row);

        // The click goes straight to the fragment instead of through a touch.
        page.onPreferenceTreeClick(page.getPreferenceScreen(), row);

        Intent intent = nextStarted();
        assertEquals(AutoTestActivity.class.getName(), intent.getComponent().getClassName());
        // The auto-test page receives the light's id as its device_id extra.
        assertEquals(LIGHT, intent.getStringExtra("device_id"));
    }

    @Test
    public void chargingLightOfASingleLightReachesIt() {
        AtomicReference<Integer> result = new AtomicReference<>();
        // As the light's setting page sends it over the cloud.
        LightDeviceManager.setChargingLight("SM_DeviceSettingComponent", LIGHT, true, false, result::set);
        AppStarter.waitFor(() -> result.get() != null);

        assertEquals(Integer.valueOf(0), result.get());
        assertTrue("the light got the command", CloudServer.state().iot(LIGHT_IOT_ID)
                .getAsJsonObject("properties").has("latestSyncTimestamp"));
    }
}
