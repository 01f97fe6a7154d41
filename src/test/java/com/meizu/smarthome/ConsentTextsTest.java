/*
 * Checks the texts of the first-start dialogs. One test starts MainActivity without agreeing and
 * refuses consent, then the reminder, to reach the basic-mode offer. It reads each dialog's
 * ClickableSpan links through links and collectLinks. It then cuts the active network in the
 * connectivity shadow, clicks the privacy link, and checks that PolicyContainerActivity loads a
 * bundled asset whose HTML title matches. The other test sets newApp in CloudServer's state,
 * agrees at start, polls for the notice and finds each line of its string array among the compose
 * nodes. Screens opened through open are destroyed in tearDown, before the main activity, the
 * server and the process.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.test.core.app.ApplicationProvider;

import cloud.CloudServer;

import com.google.gson.JsonObject;
import com.meizu.smarthome.activity.PolicyContainerActivity;
import com.meizu.smarthome.policy.PolicyHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The texts of the first-start dialogs: consent and the basic-mode offer link the policies they
 * name (offline, to the bundled copy), and the new-app notice has all its lines.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentTextsTest {
    /**
     * The new-app notice's lines are looked up as compose nodes through this rule, not as views.
     */
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private ActivityController<MainActivity> mMain;
    /**
     * Screens opened through open, destroyed first in tearDown; mMain is kept apart because a test
     * may not start it.
     */
    private final List<ActivityController<? extends Activity>> mOpened = new ArrayList<>();

    /** Opens the screen the app just started and closes it after the test. */
    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = AppStarter.openStarted(screen);
        // The controller is recorded before returning, so a failing assertion afterwards still
        // leaves it for tearDown to close.
        mOpened.add(controller);
        return controller.get();
    }

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> opened : mOpened) {
            opened.pause().stop().destroy();
        }
        // setUp starts no activity, so mMain may still be null here.
        if (mMain != null && !mMain.get().isDestroyed()) {
            mMain.pause().stop().destroy();
        }
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** The links of the dialog's text, by the words they cover. */
    private static Map<String, ClickableSpan> links(Dialog dialog) {
        // Keyed by the words a link covers. If two links cover the same words, the later one found
        // replaces the earlier.
        Map<String, ClickableSpan> links = new HashMap<>();
        collectLinks(dialog.getWindow().getDecorView(), links);
        return links;
    }

    private static void collectLinks(View view, Map<String, ClickableSpan> links) {
        // Only Spanned text can carry spans; plain strings are skipped.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                // The key is the exact text between the span's start and end. In "read A and B"
                // with a span over offsets 5 to 6, the key is "A".
                links.put(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString(), span);
            }
        }
        // Recurses depth first into every child, so links in TextViews nested at any depth are
        // collected.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLinks(((ViewGroup) view).getChildAt(i), links);
            }
        }
    }

    @Test
    public void refusedConsentOffersTheBasicModeWithItsPolicyLinksOpeningOffline() throws Exception {
        mMain = AppStarter.start();
        MainActivity main = mMain.get();
        // Two seconds of app time let the consent dialog show before it is read.
        AppStarter.pass(2000);
        String privacy = main.getString(R.string.txt_user_privacy);
        String agreement = main.getString(R.string.txt_user_protocol);
        Dialog consent = AppStarter.shownDialog();
        // containsAll lets the dialog carry other links besides these two.
        assertTrue(links(consent).keySet().containsAll(java.util.Arrays.asList(privacy, agreement)));

        // Refusing consent brings the reminder; refusing that brings the basic-mode offer.
        AppStarter.refuse(consent);
        Dialog reminder = AppStarter.shownDialog();
        assertTrue(AppStarter.visibleTexts(reminder.getWindow().getDecorView()).contains(main.getString(R.string.policy_dialog_reminder)));
        AppStarter.refuse(reminder);
        Dialog offer = AppStarter.shownDialog();
        assertEquals(main.getString(R.string.txt_basic_mode), String.valueOf(AppStarter.title(offer)));
        Map<String, ClickableSpan> links = links(offer);
        assertTrue(links.keySet().containsAll(java.util.Arrays.asList(privacy, agreement)));

        // The phone goes offline: the policy opens from the copy bundled with the app.
        Context app = ApplicationProvider.getApplicationContext();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Empty capabilities on the active network leave the app with no usable connection when
        // the link is clicked.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // The span is clicked directly, with the decor view as the clicked view, not through a
        // touch.
        links.get(privacy).onClick(offer.getWindow().getDecorView());
        PolicyContainerActivity page = open(PolicyContainerActivity.class);
        assertEquals(main.getString(R.string.user_privacy), String.valueOf(page.getSupportActionBar().getTitle()));
        String url = shadowOf((WebView) page.findViewById(R.id.wv_webview)).getLastLoadedUrl();
        // Stripping the prefix leaves the path inside the app's assets, which is opened to read
        // the bundled HTML.
        assertTrue(url, url.startsWith("file:////android_asset/"));
        try (InputStream in = app.getAssets().open(url.substring("file:////android_asset/".length()))) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The bundled page's title must match the user_privacy string, as the action bar's
            // title does.
            assertTrue(html.contains("<title>" + main.getString(R.string.user_privacy) + "</title>"));
        }

        AppStarter.agree(offer);
        // Agreeing to the offer must leave the app in basic mode.
        assertTrue(PolicyHelper.isBasicMode());
    }

    @Test
    public void theNewAppNoticeShowsAllItsLines() throws Exception {
        // appVersion is set before start, so the version check made after agreeing sees newApp 1.
        JsonObject version = CloudServer.state().obj("appVersion");
        version.addProperty("newApp", 1);
        version.addProperty("url", "https://market.example/new-app");
        mMain = AppStarter.startAndAgree();
        // The cloud stand-in answers the version check on its own thread.
        for (int i = 0; i < 200 && AppStarter.shownDialog() == null; i++) {
            AppStarter.pass(20);
            Thread.sleep(5);
        }
        Dialog notice = AppStarter.shownDialog();
        assertNotNull(notice);
        assertEquals(mMain.get().getString(R.string.txt_important_notice),
                String.valueOf(((TextView) notice.findViewById(R.id.title)).getText()));
        // Each line is trimmed, then matched as a substring, case-sensitively, in the merged
        // compose tree. assertExists names the line that is missing.
        for (String line : mMain.get().getResources().getStringArray(R.array.txt_new_app_content)) {
            SemanticsNodeInteraction node = compose.onNode(
                    androidx.compose.ui.test.FiltersKt.hasText(line.trim(), true, false), false);
            node.assertExists("no line " + line);
        }
    }
}
