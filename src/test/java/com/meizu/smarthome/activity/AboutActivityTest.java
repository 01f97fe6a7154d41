/*
 * Checks AboutActivity: the version text and the check_update summary, then the update check.
 * Without consent, a tap on check_update first shows a consent dialog, and its positive button
 * grants consent. The app then asks the cloud server for the newest version and rewrites the
 * preference summary. That answer arrives asynchronously, so waitFor pumps the main looper until
 * the summary matches. The second test first puts a higher versionName into the server state, so
 * the summary offers that version instead.
 */
package com.meizu.smarthome.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.meizu.smarthome.AppStarter;
import com.meizu.smarthome.R;
import com.meizu.smarthome.policy.PolicyHelper;
import com.meizu.smarthome.util.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/**
 * The About page: it shows the app's version, and "check update" first asks for consent, then asks
 * the cloud stand-in (stubs/cloud, no newer app version) and reports the app up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Null until a test builds the activity; tearDown destroys it only if it is still alive.
     */
    private ActivityController<AboutActivity> mController;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        if (mController != null && !mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /**
     * Up to 2000 rounds of 10 ms looper time each (20 s in all), plus a 5 ms real sleep that lets
     * worker threads post their results. It throws "no answer" when time runs out, and turns an
     * interrupt into an AssertionError.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 2000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void showsTheVersionAndChecksForUpdatesAfterConsent() {
        mController = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity activity = mController.get();
        String version = AppUtil.getMyVersionName(activity);
        assertNotNull(version);
        assertFalse(version.isEmpty());
        assertEquals(version, ((TextView) activity.findViewById(R.id.tv_app_version)).getText().toString());

        // The about list lives in fl_container on the platform FragmentManager, not the support
        // one.
        PreferenceFragment about = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fl_container);
        Preference checkUpdate = about.findPreference("check_update");
        assertEquals(activity.getString(R.string.current_version_is, version), String.valueOf(checkUpdate.getSummary()));

        // Without consent, a tap on "check update" asks for it first.
        assertFalse(PolicyHelper.isCtaAllowed());
        // The tap is made through onPreferenceTreeClick; true means the fragment handled it.
        assertTrue(about.onPreferenceTreeClick(about.getPreferenceScreen(), checkUpdate));
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        assertTrue(consent.isShowing());
        ((AlertDialog) consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs 100 ms of main-looper time so the consent click is applied before the flag is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(PolicyHelper.isCtaAllowed());

        String newest = activity.getString(R.string.version_is_newest);
        // The summary changes only after the server answers, so it is polled rather than read
        // once.
        waitFor(() -> newest.equals(String.valueOf(checkUpdate.getSummary())));
    }

    @Test
    public void aCloudVersionAboveTheShownOneIsOffered() {
        mController = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity activity = mController.get();
        String shown = ((TextView) activity.findViewById(R.id.tv_app_version)).getText().toString();
        // Bumps the last dotted part: "1.2.3" gives last = 4 and next = "1.2.4". With no dot,
        // lastIndexOf gives -1, so last is 0 and the whole string is parsed as the number.
        int last = shown.lastIndexOf('.') + 1;
        String next = shown.substring(0, last) + (Integer.parseInt(shown.substring(last)) + 1);
        // Makes the server's app version higher than the shown one and gives it a download url on
        // the same server.
        CloudServer.state().obj("appVersion").addProperty("versionName", next);
        CloudServer.state().obj("appVersion").addProperty("url", CloudServer.url() + "/app.apk");

        PreferenceFragment about = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fl_container);
        Preference checkUpdate = about.findPreference("check_update");
        // Consent is again not given, so the latest dialog is the consent dialog, and its positive
        // button lets the check run.
        about.onPreferenceTreeClick(about.getPreferenceScreen(), checkUpdate);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Expected summary: the find_new_version_is string formatted with the bumped version.
        String offered = activity.getString(R.string.find_new_version_is, next);
        waitFor(() -> offered.equals(String.valueOf(checkUpdate.getSummary())));
    }
}
