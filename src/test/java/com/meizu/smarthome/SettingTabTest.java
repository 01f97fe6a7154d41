/*
 * Each test starts the app through AppStarter with CloudServer answering, reaches the setting tab
 * of MainActivity, taps a shown text and opens the activity that tap started, then checks that
 * screen against what CloudServer.state() holds. The order matters: setUp points the app at
 * CloudServer and forgets earlier runs before anything starts, and open must follow the tap that
 * started its activity. Every controller open builds goes into mOpened, which tearDown empties
 * before it stops MainActivity, CloudServer and the process. Answers come in on another thread, so
 * waitForText runs the looper clock and also sleeps in real time.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import cloud.CloudServer;

import com.google.gson.JsonObject;
import com.meizu.smarthome.activity.AboutActivity;
import com.meizu.smarthome.activity.FAQDetailActivity;
import com.meizu.smarthome.activity.PolicyContainerActivity;
import com.meizu.smarthome.activity.ShareUsageActivity;
import com.meizu.smarthome.activity.UserPolicyActivity;
import com.meizu.smarthome.policy.PolicyHelper;
import com.meizu.smarthome.util.AppUtil;
import com.meizu.smarthome.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The setting tab from the launcher start: each row opens what it names (help and a FAQ, about and
 * its ICP page, privacy and the consent withdrawal; signed in through the tab's own login entry, the
 * usage share page and the user's cloud services), against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTabTest {
    /**
     * An empty rule launches no activity of its own; it is handed to
     * AppStarter.signInFromSettingTab in the two signed-in tests.
     */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Set by openSettingTab or signInFromSettingTab; it stays null in a test that fails before
     * either, which is why tearDown checks it.
     */
    private ActivityController<MainActivity> mMain;
    private final List<ActivityController<? extends Activity>> mOpened = new ArrayList<>();

    /** Opens the screen the app just started and closes it after the test. */
    private <T extends Activity> T open(Class<T> screen) {
        // Must follow the tap whose activity it opens; the controller is kept so tearDown destroys
        // it even when an assertion fails later.
        ActivityController<T> controller = AppStarter.openStarted(screen);
        mOpened.add(controller);
        return controller.get();
    }

    @Before
    public void setUp() throws Exception {
        // Running with -Dstart.log=true sends Robolectric's log to standard out; any other value
        // leaves it unset.
        if (Boolean.getBoolean("start.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        // Opened pages go first, in the order they were opened, then the main screen under them;
        // pages are not checked with isDestroyed first.
        for (ActivityController<? extends Activity> opened : mOpened) {
            opened.pause().stop().destroy();
        }
        if (mMain != null && !mMain.get().isDestroyed()) {
            mMain.pause().stop().destroy();
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** Launcher start, consent, the setting tab selected. */
    private MainActivity openSettingTab() {
        mMain = AppStarter.startAndAgree();
        // A plain performClick on the tab, not a touch; the 1000 ms of clock lets the tab's
        // content load before rows are tapped.
        mMain.get().findViewById(R.id.tab_setting).performClick();
        AppStarter.pass(1000);
        return mMain.get();
    }

    private static void tapText(Activity activity, String text) {
        AppStarter.tap(AppStarter.viewWithText(AppStarter.screen(activity), text));
    }

    private static List<String> texts(Activity activity) {
        return AppStarter.visibleTexts(AppStarter.screen(activity));
    }

    /** Lets the clock run while the cloud stand-in answers on its own thread, until the screen shows text. */
    static void waitForText(Activity activity, String text) {
        // At most 500 rounds of 20 ms of looper clock plus 5 ms of real sleep, so up to 10 s of
        // clock and about 2.5 s of wall time.
        for (int i = 0; i < 500 && !texts(activity).contains(text); i++) {
            AppStarter.pass(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop so a timeout fails with the texts that were shown.
        assertTrue(text + " not among " + texts(activity), texts(activity).contains(text));
    }

    @Test
    public void helpListsTheFaqsAndOpensOne() {
        MainActivity main = openSettingTab();
        tapText(main, main.getString(R.string.help_and_feedback));
        AllUserHelpActivity help = open(AllUserHelpActivity.class);

        // Needs at least two FAQ entries in the server state; both must be listed before the first
        // is tapped.
        JsonObject first = CloudServer.state().arr("faq").get(0).getAsJsonObject();
        JsonObject second = CloudServer.state().arr("faq").get(1).getAsJsonObject();
        String name = first.get("name").getAsString();
        waitForText(help, name);
        waitForText(help, second.get("name").getAsString());

        tapText(help, name);
        FAQDetailActivity faq = open(FAQDetailActivity.class);
        assertEquals(name, ((TextView) faq.findViewById(R.id.title)).getText().toString());
        WebView page = faq.findViewById(R.id.wv_webview);
        // The first entry's content must appear inside the data the page handed to
        // loadDataWithBaseURL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(first.get("content").getAsString()));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheIcpPage() {
        MainActivity main = openSettingTab();
        tapText(main, main.getString(R.string.txt_about));
        AboutActivity about = open(AboutActivity.class);
        assertEquals(AppUtil.getMyVersionName(about), ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());

        tapText(about, about.getString(R.string.txt_icp));
        PolicyContainerActivity page = open(PolicyContainerActivity.class);
        // The title and address are not fixed here: they must match the key_title and key_url
        // extras the about page put in the intent.
        assertEquals(page.getIntent().getStringExtra("key_title"), String.valueOf(page.getSupportActionBar().getTitle()));
        assertEquals(page.getIntent().getStringExtra("key_url"), shadowOf((WebView) page.findViewById(R.id.wv_webview)).getLastLoadedUrl());
    }

    @Test
    public void privacyOpensThePolicyAndWithdrawsConsent() {
        MainActivity main = openSettingTab();
        tapText(main, main.getString(R.string.user_privacy_protocol));
        UserPolicyActivity policy = open(UserPolicyActivity.class);
        tapText(policy, policy.getString(R.string.privacy_setting));
        UserPrivacyActivity privacy = open(UserPrivacyActivity.class);
        String withdraw = privacy.getString(R.string.withdrawal_privacy_policy);
        assertTrue(texts(privacy).contains(withdraw));

        String policyName = privacy.getString(R.string.user_privacy);
        tapText(privacy, policyName);
        PolicyContainerActivity page = open(PolicyContainerActivity.class);
        assertEquals(policyName, String.valueOf(page.getSupportActionBar().getTitle()));

        // The withdrawal row is still looked up on the privacy page, which stays open under the
        // policy page.
        tapText(privacy, withdraw);
        Dialog dialog = AppStarter.shownDialog();
        assertNotNull(dialog);
        assertEquals(withdraw, String.valueOf(AppStarter.title(dialog)));
        AppStarter.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button must switch to basic mode and turn off CTA consent; the
        // page then drops the withdrawal row but keeps the policy row.
        assertTrue(PolicyHelper.isBasicMode());
        assertFalse(PolicyHelper.isCtaAllowed());
        assertFalse(texts(privacy).contains(withdraw));
        assertTrue(texts(privacy).contains(policyName));
    }

    @Test
    public void signedInTheUsageAndCloudRowsOpenTheirPages() {
        // A phone has been up a while when the app starts: the app's start-up fetches are throttled
        // from elapsedRealtime 0, which only a fresh host clock is near.
        AppStarter.pass(60_000);
        // Signs in through the login entry of the setting tab, using the compose rule for the
        // sign-in screens.
        mMain = AppStarter.signInFromSettingTab(compose);
        AppStarter.pass(2000);
        MainActivity main = mMain.get();
        JsonObject account = CloudServer.state().arr("accounts").get(0).getAsJsonObject();
        // The first account's useWelnonexDays is shown as text on the tab, and tapping that text
        // opens the share page.
        String days = account.get("useWelnonexDays").getAsString();
        waitForText(main, account.get("userName").getAsString());
        waitForText(main, days);
        // Waited for as well, so the tab has finished filling in before its rows are tapped.
        waitForText(main, main.getString(R.string.txt_controller_ota));

        tapText(main, days);
        ShareUsageActivity share = open(ShareUsageActivity.class);
        assertEquals(days, ((TextView) share.findViewById(R.id.tv_day)).getText().toString());
        assertEquals(account.get("userName").getAsString(), ((TextView) share.findViewById(R.id.tv_name)).getText().toString());

        // The main screen's views are still there under the open share page, so its cloud row can
        // be tapped next.
        tapText(main, main.getString(R.string.user_cloud));
        UserCloudActivity cloud = open(UserCloudActivity.class);
        waitForText(cloud, CloudServer.state().arr("userCloudConfigs").get(0).getAsJsonObject().get("title").getAsString());
    }

    /** Share tapped while the page still draws its picture: the share goes out once the picture is drawn. */
    @Test
    public void shareTappedWhileThePictureIsDrawnGoesOut() throws Exception {
        AppStarter.pass(60_000);
        mMain = AppStarter.signInFromSettingTab(compose);
        AppStarter.pass(2000);
        MainActivity main = mMain.get();
        String days = CloudServer.state().arr("accounts").get(0).getAsJsonObject().get("useWelnonexDays").getAsString();
        waitForText(main, days);
        tapText(main, days);
        // The started intent is built here by hand instead of through open, so that setup runs
        // first and the test controls when the share button is pressed; it still goes into mOpened
        // for teardown.
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        ActivityController<ShareUsageActivity> share = Robolectric.buildActivity(ShareUsageActivity.class, started).setup();
        mOpened.add(share);
        // The picture is drawn and saved on a worker thread; the page hears of it on the main
        // thread's next turn, after the tap.
        File picture = new File(FileUtil.getSharePath(share.get()));
        // Waits up to 500 × 10 ms of real time for the saved file without running the looper, so
        // the page has not yet heard the picture is done when the button is pressed.
        for (int i = 0; i < 500 && !picture.exists(); i++) {
            Thread.sleep(10);
        }
        share.get().findViewById(R.id.btn_share).performClick();
        // Waits until some activity start is queued, then expects it to be the system chooser.
        AppStarter.waitFor(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main.getApplication()).getNextStartedActivity().getAction());
    }
}
