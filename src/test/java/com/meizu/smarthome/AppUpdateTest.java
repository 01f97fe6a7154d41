/*
 * Checks the launcher's app-version prompt against what CloudServer's appVersion entry offers.
 * Each test writes the offer, starts MainActivity through AppStarter and polls with answered until
 * a dialog shows or the wait runs out. The once-a-day and once-a-week rules are tested by moving
 * the timestamps stored under "checkUpdateTime" and "new_app" back in KvUtil, then calling
 * startAgain, which destroys the main activity and starts a new one. Everything a test starts is
 * torn down in tearDown.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import cloud.CloudServer;

import com.google.gson.JsonObject;
import com.meizu.smarthome.util.KvUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app update prompt at the launcher start: a newer version in the cloud stand-in is offered
 * (once a day) and opens the phone's app store; a new app package is offered once in 7 days.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * One day in milliseconds (86,400,000), used to move stored timestamps back by whole days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The url the offer carries; the intent the prompt starts must carry exactly this as its data.
     */
    private static final String STORE_PAGE = "market://details?id=com.meizu.smarthome";

    /**
     * Null until a test starts the app; startAgain replaces it, so tearDown only ever closes the
     * latest one.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // These three calls run before any test starts MainActivity, so the first start already
        // sees the CloudServer setup and no state from earlier tests.
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        AppStarter.addAppStore();
    }

    @After
    public void tearDown() throws Exception {
        // The finally block still stops the server and ends the process if destroying the activity
        // throws; the isDestroyed check keeps an activity from being destroyed twice.
        try {
            if (main != null && !main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        } finally {
            CloudServer.stop();
            AppStarter.endProcess();
        }
    }

    /** The cloud stand-in offers this version of the app. */
    private static JsonObject offer(String versionName, int newApp) {
        // With newApp 1 the tests expect the new-app notice; with 0 they expect the version
        // prompt, or no dialog when the version is not newer.
        JsonObject version = CloudServer.state().obj("appVersion");
        version.addProperty("versionName", versionName);
        version.addProperty("newApp", newApp);
        version.addProperty("url", STORE_PAGE);
        version.addProperty("desc", "Faster device list");
        return version;
    }

    /** The cloud has answered the version check: a dialog is up, or none came for a while. */
    private static Dialog answered() {
        // Up to 100 rounds, each moving app time on by 20 ms and sleeping 10 ms of real time, so
        // an answer from another thread can land. After about 2 s of app time it returns null,
        // which the tests read as no prompt.
        for (int i = 0; i < 100 && AppStarter.shownDialog() == null; i++) {
            AppStarter.pass(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return AppStarter.shownDialog();
    }

    /** The user leaves the app and starts it again from the launcher. */
    private Dialog startAgain() {
        main.pause().stop().destroy();
        // start, not startAndAgree: consent was already given by the test's first start.
        main = AppStarter.start();
        return answered();
    }

    private static Intent startedActivity() {
        // Takes the next recorded started intent off the shadow's queue, or null if nothing was
        // started.
        return shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
    }

    @Test
    public void aNewerVersionIsOfferedAtStartAndOpensTheStore() {
        // The tests treat 2.25.0 as newer than the installed app and 2.24.3 as up to date.
        offer("2.25.0", 0);
        main = AppStarter.startAndAgree();

        Dialog prompt = answered();
        assertNotNull("update prompt", prompt);
        assertEquals(main.get().getString(R.string.find_new_version_is, "2.25.0"),
                String.valueOf(((TextView) prompt.findViewById(R.id.title)).getText()));
        assertEquals("red dot on the settings tab", View.VISIBLE, main.get().findViewById(R.id.iv_red_point_view).getVisibility());

        // Clears intents recorded earlier, so startedActivity returns the one that agreeing
        // starts.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).clearNextStartedActivities();
        AppStarter.agree(prompt);
        Intent store = startedActivity();
        assertNotNull("the store opened", store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE_PAGE, String.valueOf(store.getData()));
    }

    @Test
    public void theUpdatePromptShowsOnceADay() {
        offer("2.25.0", 0);
        main = AppStarter.startAndAgree();
        AppStarter.refuse(answered());

        // The stored check time is still today, so no dialog comes. The settings tab's red dot
        // still shows the pending update.
        assertNull("not twice the same day", startAgain());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.iv_red_point_view).getVisibility());

        // The day after.
        KvUtil.encode("checkUpdateTime", System.currentTimeMillis() - DAY);
        // With the check time one day back, the prompt shows again.
        Dialog nextDay = startAgain();
        assertNotNull("again the next day", nextDay);
        AppStarter.refuse(nextDay);

        // Up to date: no prompt and no red dot.
        KvUtil.encode("checkUpdateTime", System.currentTimeMillis() - DAY);
        // The check runs again but 2.24.3 is not newer, so there is no dialog and the red dot
        // goes.
        offer("2.24.3", 0);
        assertNull(startAgain());
        assertEquals(View.GONE, main.get().findViewById(R.id.iv_red_point_view).getVisibility());
    }

    @Test
    public void aNewAppIsOfferedOnceIn7Days() {
        // The notice comes from newApp alone; the version offered here is not newer.
        offer("2.24.3", 1);
        main = AppStarter.startAndAgree();
        Dialog notice = answered();
        assertNotNull("new-app notice", notice);
        assertEquals(main.get().getString(R.string.txt_important_notice), String.valueOf(((TextView) notice.findViewById(R.id.title)).getText()));
        shadowOf((Application) ApplicationProvider.getApplicationContext()).clearNextStartedActivities();
        AppStarter.agree(notice);
        assertEquals(STORE_PAGE, String.valueOf(startedActivity().getData()));

        assertNull("not again within the week", startAgain());
        // 6 days back: no notice. 8 days back: notice. The gap lies somewhere between those two.
        KvUtil.encode("new_app", System.currentTimeMillis() - 6 * DAY);
        assertNull("not after 6 days", startAgain());
        KvUtil.encode("new_app", System.currentTimeMillis() - 8 * DAY);
        assertNotNull("again after a week", startAgain());
    }
}
