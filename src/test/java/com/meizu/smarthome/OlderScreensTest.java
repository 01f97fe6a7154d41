package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.meizu.smarthome.activity.CurtainTimingListActivity;
import com.meizu.smarthome.bean.CurtainTimingBean;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.manager.CurtainDeviceManager;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.net.NetRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/**
 * The older screens that are built but joined to nothing: the curtain schedule list shows the
 * timings kept for its curtain, and the older pairing flow's list of devices the account holds
 * but the device list leaves out comes from the cloud stand-in's index.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        CloudServer.stop();
        AppStarter.endProcess();
    }

    @Test
    public void curtainScheduleListShowsTheTimingsKeptForItsCurtain() {
        CurtainTimingBean bean = new CurtainTimingBean();
        bean.deviceId = "curtain-1";
        bean.timings = new ArrayList<>();
        // The test sets only this timing's days, so the 8:00 AM and 6:00 PM the list must show are
        // not set here.
        CurtainTimingBean.Timing timing = new CurtainTimingBean.Timing(1);
        timing.days = new String[] {"1"};
        bean.timings.add(timing);
        CurtainDeviceManager.saveCurtainTimingInfo(bean, null);

        Context context = ApplicationProvider.getApplicationContext();
        ActivityController<CurtainTimingListActivity> kept = Robolectric.buildActivity(
                CurtainTimingListActivity.class, CurtainTimingListActivity.makeIntent(context, "curtain-1")).setup();
        // Lets the list's loading run before its texts are read.
        AppStarter.pass(500);
        List<String> texts = AppStarter.visibleTexts(kept.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("8:00 AM"));
        assertTrue(texts.toString(), texts.contains("6:00 PM"));
        assertFalse(texts.toString(), texts.contains(context.getString(R.string.txt_no_timing)));
        kept.pause().stop().destroy();

        // Nothing was saved for curtain-2, so its list must show the empty-timing message.
        ActivityController<CurtainTimingListActivity> none = Robolectric.buildActivity(
                CurtainTimingListActivity.class, CurtainTimingListActivity.makeIntent(context, "curtain-2")).setup();
        AppStarter.pass(500);
        texts = AppStarter.visibleTexts(none.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(context.getString(R.string.txt_no_timing)));
        none.pause().stop().destroy();
    }

    @Test
    public void boundNotAddedDevicesAreTheIndexDevicesLeftOutOfItsOrder() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AccountStore.INSTANCE.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false);
        assertEquals(Collections.emptyList(), queryBoundNotAdded());

        // The index order leaves out device 1002 (serial 03ab0c1d2e3f4a02).
        String order = NetRequest.fetchAllDevices("demo-access-token").toBlocking().first().typedValue.order.device;
        // Blocking on the first answer makes sure the stored order has changed before the query
        // runs.
        NetRequest.reorderDeviceList("demo-access-token", order.replace("1002,", ""), order).toBlocking().first();
        assertEquals(Collections.singletonList("03ab0c1d2e3f4a02"), queryBoundNotAdded());
    }

    private static List<String> queryBoundNotAdded() throws InterruptedException {
        AtomicReference<List<String>> result = new AtomicReference<>();
        // Kept apart from result, so an answer of null still counts as answered.
        AtomicReference<Boolean> answered = new AtomicReference<>(false);
        DeviceManager.iotQueryBoundNotAddDevices(list -> {
            result.set(list);
            answered.set(true);
        });
        // Idles the main looper up to 2000 times with 5 ms sleeps, about 10 seconds in all, so
        // work the query posts there can run.
        for (int i = 0; i < 2000 && !answered.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("answered", answered.get());
        return result.get();
    }
}
