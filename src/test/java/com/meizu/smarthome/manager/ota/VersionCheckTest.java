/*
 * Runs VersionCheckController's firmware check for one light and records what it reports through
 * its listener: every summary in order, and the offered version pair. setUp signs in, then loads
 * the device list and then the product catalogue. manualCheck fetches all statuses and builds the
 * controller from the device info and the catalogue's chip type. It then waits until the summary
 * moves past the "checking" text. The tests steer the outcome by changing the light's version
 * property in the server's state before the check.
 */
package com.meizu.smarthome.manager.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.meizu.smarthome.AppStarter;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.manager.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/**
 * The firmware check of the device setting page: VersionCheckController, built as
 * BaseDeviceSettingComponent builds it, asks the cloud stand-in (stubs/cloud) for the newest
 * firmware of the seed Wi-Fi light (1.0.2 installed, 1.1.0 offered) and decides.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    private static final String LIGHT = "1001";
    private static final String LIGHT_IOT_ID = "03ab0c1d2e3f4a01";

    /**
     * Holds every updateSummary call in order; the first is expected to be the "checking" text and
     * the last the outcome.
     */
    private final List<String> mSummaries = new ArrayList<>();
    /**
     * Stays null unless onGetNewVersion is called; then holds the server version first and the
     * device's version second.
     */
    private final AtomicReference<String[]> mOffered = new AtomicReference<>();
    private VersionCheckController mController;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        Context context = ApplicationProvider.getApplicationContext();
        AccountStore.INSTANCE.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false);
        AtomicReference<Boolean> fetched = new AtomicReference<>();
        DeviceManager.fetchAllDevices((ok, devices) -> fetched.set(ok));
        waitFor(() -> fetched.get() != null);
        assertEquals(Boolean.TRUE, fetched.get());
        // As MainActivity does after sign-in: the product catalogue (device types) is fetched.
        AtomicReference<Boolean> configs = new AtomicReference<>();
        DeviceConfigLoader.fetchAll((ok, list) -> configs.set(ok));
        waitFor(() -> configs.get() != null);
        assertEquals(Boolean.TRUE, configs.get());
    }

    @After
    public void tearDown() throws Exception {
        // Only set once a test has built a controller; a test that fails earlier leaves it null.
        if (mController != null) {
            mController.clear();
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** The main looper's clock runs on while the worker threads answer (results and timers are posted there). */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 2000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            // idleFor moves the main looper's clock forward 10 ms each round, so delayed tasks
            // posted there come due. That is up to 20 seconds of looper time over 2000 rounds,
            // with 5 ms of real sleep each.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer");
    }

    /** Reads the devices' state, then runs a manual check as the "check update" preference does. */
    private String manualCheck() {
        AtomicReference<Map<String, DeviceStatus>> status = new AtomicReference<>();
        DeviceManager.fetchAllDevicesStatus(status::set);
        waitFor(() -> status.get() != null);
        AtomicReference<DeviceInfo> info = new AtomicReference<>();
        DeviceManager.getDeviceInfo(LIGHT, info::set);
        waitFor(() -> info.get() != null);
        // With no catalogue match, config is null and the controller gets chip type 0.
        DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(info.get());
        mController = new VersionCheckController(LIGHT, info.get().isGroup,
                DeviceManager.isNeedConnect(info.get()), config != null ? config.chipType : 0);
        // The listener is attached before the check starts, so the first "checking" summary is
        // recorded too.
        listen();
        Context context = ApplicationProvider.getApplicationContext();
        String checking = context.getString(R.string.checking_update);
        mController.checkFirmwareVersion();
        // The wait ends only once the latest summary is something other than the "checking" text,
        // which is then taken as the result.
        waitFor(() -> !mSummaries.isEmpty() && !checking.equals(mSummaries.get(mSummaries.size() - 1)));
        assertEquals(checking, mSummaries.get(0));
        return mSummaries.get(mSummaries.size() - 1);
    }

    /** The controller's summaries and offers are kept as the setting page would show them. */
    private void listen() {
        mController.setOnCheckVersionListener(new VersionCheckController.OnCheckVersionListener() {
            @Override
            public void onGetNewVersion(String serverVersion, String version) {
                mOffered.set(new String[]{serverVersion, version});
            }

            @Override
            public void showRedPoint(boolean isShow) {
            }

            @Override
            public void updateCheckEnable(boolean enable) {
            }

            @Override
            public void updateSummary(String summary) {
                mSummaries.add(summary);
            }
        });
    }

    @Test
    public void newerFirmwareIsOffered() {
        String summary = manualCheck();
        Context context = ApplicationProvider.getApplicationContext();
        assertEquals(context.getString(R.string.find_new_version), summary);
        String[] offered = mOffered.get();
        // The server offers 1.1.0 while the light reports 1.0.2.
        assertEquals("1.1.0", offered[0]);
        assertEquals("1.0.2", offered[1]);
    }

    @Test
    public void deviceOnTheNewestFirmwareIsUpToDate() {
        // The installed version is set equal to the offered one, so the check must end with
        // "newest" and no offer.
        CloudServer.state().iot(LIGHT_IOT_ID).getAsJsonObject("properties").addProperty("version", "1.1.0");

        String summary = manualCheck();
        Context context = ApplicationProvider.getApplicationContext();
        assertEquals(context.getString(R.string.version_is_newest), summary);
        assertNull("no update offered", mOffered.get());
    }

    @Test
    public void deviceWithoutVersionCanBeCheckedAgain() {
        // Without a version property, only the outcome of the first check is left unchecked; the
        // test looks at whether a second check can start.
        CloudServer.state().iot(LIGHT_IOT_ID).getAsJsonObject("properties").remove("version");

        manualCheck();
        mSummaries.clear();
        // The asserts follow right after this call without waiting, so the "checking" summary must
        // be posted inside checkFirmwareVersion itself.
        mController.checkFirmwareVersion();
        assertFalse("a second check starts", mSummaries.isEmpty());
        Context context = ApplicationProvider.getApplicationContext();
        assertEquals(context.getString(R.string.checking_update), mSummaries.get(0));
    }

    /** A device the phone connects to over Bluetooth can be checked again once its update has ended. */
    @Test
    public void deviceNeedingAConnectionCanBeCheckedAgainAfterItsUpdate() {
        // Built directly, without manualCheck: not a group, needs a connection, chip type 0.
        mController = new VersionCheckController(LIGHT, false, true, 0);
        listen();
        // An update without a firmware address ends at once, with a result.
        OTAManager.from(true, 0, false).startUpdate(LIGHT, new OtaInfoBean(), null);
        Context context = ApplicationProvider.getApplicationContext();
        // The reboot summary reaching this controller's listener shows that the end of the update
        // got to it.
        waitFor(() -> mSummaries.contains(context.getString(R.string.device_reboot)));

        mSummaries.clear();
        mController.checkFirmwareVersion();
        // As in the test above, a new check posts its "checking" summary at once, so no wait is
        // needed before the asserts.
        assertFalse("a check starts", mSummaries.isEmpty());
        assertEquals(context.getString(R.string.checking_update), mSummaries.get(0));
    }
}
