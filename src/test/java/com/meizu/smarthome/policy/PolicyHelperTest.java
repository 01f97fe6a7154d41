package com.meizu.smarthome.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.meizu.smarthome.AppStarter;
import com.meizu.smarthome.R;
import com.meizu.smarthome.util.KvUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cloud.CloudServer;

/** The consent rule on policy versions: a newer privacy version from the cloud asks again, the same one does not. */
@RunWith(RobolectricTestRunner.class)
public class PolicyHelperTest {
    /**
     * Hosts any consent dialog checkNewestPolicy shows.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        shadowOf((Application) ApplicationProvider.getApplicationContext())
                .grantPermissions(Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Consent given earlier to privacy version 3 and service version 2, as the cloud has them.
        KvUtil.encode(PolicyHelper.KEY_POLICY_ALLOW, true);
        KvUtil.encode("privacy_version", 3L);
        KvUtil.encode("service_version", 2L);
        // Cloud versions equal the stored ones, so the default case asks nothing.
        cloudVersions(3, 2);
        // Drops any dialog recorded before the test, so shownDialogWithin sees only new ones.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() throws Exception {
        CloudServer.stop();
        AppStarter.endProcess();
    }

    private static void cloudVersions(long pp, long up) {
        JsonObject privacy = CloudServer.state().obj("privacy");
        privacy.addProperty("pp", pp);
        privacy.addProperty("up", up);
    }

    /** The answer is handled on the main thread, so it keeps running while the worker asks the cloud. */
    private static Dialog shownDialogWithin(long millis) throws InterruptedException {
        // Polls in 10 ms steps; 3000 ms means up to 300 rounds.
        for (long waited = 0; waited < millis; waited += 10) {
            // Runs queued main-thread work so the cloud answer can open its dialog.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog doesn't count.
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void sameVersionAsksNothing() throws Exception {
        PolicyHelper.checkNewestPolicy(activity);
        assertNull("no consent dialog", shownDialogWithin(3000));
        assertEquals(3L, KvUtil.decodeLong("privacy_version", -1));
        assertTrue(PolicyHelper.isCtaAllowed());
    }

    @Test
    public void newerPrivacyVersionAsksForConsentAgain() throws Exception {
        cloudVersions(4, 2);
        PolicyHelper.checkNewestPolicy(activity);
        // A longer limit than the no-dialog case, since a dialog must wait for the cloud round
        // trip.
        Dialog dialog = shownDialogWithin(20000);
        assertNotNull("re-grant dialog shown", dialog);
        TextView title = dialog.findViewById(activity.getResources()
                .getIdentifier("alertTitle", "id", "android"));
        assertEquals(activity.getString(R.string.txt_reauthorize), title.getText().toString());
        // Until the user answers, the stored version stays the old one.
        assertEquals(3L, KvUtil.decodeLong("privacy_version", -1));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's main-thread work finish before the stored versions are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4L, KvUtil.decodeLong("privacy_version", -1));
        // The service version is unchanged because the cloud still reports 2.
        assertEquals(2L, KvUtil.decodeLong("service_version", -1));
        assertTrue(PolicyHelper.isCtaAllowed());

        // Agreed to that version: the next check asks nothing.
        ShadowDialog.reset();
        PolicyHelper.checkNewestPolicy(activity);
        assertNull("no second dialog", shownDialogWithin(3000));
    }
}
