package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.FiltersKt.hasClickAction;
import static androidx.compose.ui.test.FiltersKt.hasText;

import android.webkit.WebView;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import cloud.CloudServer;
import cloud.CloudState;

import com.google.gson.JsonObject;
import com.meizu.smarthome.activity.PolicyContainerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The notice bar on the device tab: the cloud's notice after sign-in, its page, and closing it. */
@RunWith(RobolectricTestRunner.class)
public class NoticeBarTest {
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
        // finally stops the server and ends the process even when destroying main throws.
        try {
            if (main != null && !main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        } finally {
            CloudServer.stop();
            AppStarter.endProcess();
        }
    }

    /** The cloud stand-in's notice (seed.json). */
    private static JsonObject seededNotice() {
        // This is always the first entry, so the notification the second test appends later does
        // not change what this returns.
        return CloudServer.state().arr("notifications").get(0).getAsJsonObject();
    }

    private boolean shown(String message) {
        // The text matches as a substring and is case-sensitive; the false passed to
        // fetchSemanticsNodes makes it return an empty list instead of failing when there is no
        // compose root.
        return !compose.onAllNodes(hasText(message, true, false), false).fetchSemanticsNodes(false, "").isEmpty();
    }

    /** The user leaves the app and comes back to the device tab (the app renews its session and notices). */
    private void leaveAndComeBack() {
        // Each second of passed time lets the work that stopping and resuming trigger run before
        // the next step.
        main.pause().stop();
        AppStarter.pass(1000);
        main.restart().resume();
        AppStarter.pass(1000);
    }

    @Test
    public void theCloudsNoticeShowsAfterSignInAndOpensItsPage() {
        String message = CloudState.str(seededNotice(), "message");
        main = AppStarter.signIn(compose);
        AppStarter.waitFor(() -> shown(message));

        // Clears the starts recorded so far, so the activity found next is the one the notice tap
        // starts.
        shadowOf(main.get().getApplication()).clearNextStartedActivities();
        performClick(compose.onNode(hasText(message, true, false), false));
        ActivityController<PolicyContainerActivity> page = AppStarter.openStarted(PolicyContainerActivity.class);

        String url = shadowOf((WebView) page.get().findViewById(R.id.wv_webview)).getLastLoadedUrl();
        assertEquals(CloudServer.url() + CloudState.str(seededNotice(), "link"), url);
        page.pause().stop().destroy();
    }

    @Test
    public void aClosedNoticeStaysClosedTillANewerOneComes() {
        String message = CloudState.str(seededNotice(), "message");
        main = AppStarter.signIn(compose);
        AppStarter.waitFor(() -> shown(message));

        performClick(compose.onNode(rightOf(message), false));
        AppStarter.pass(500);
        assertTrue("closed", !shown(message));

        // Back later: the cloud still has the notice; the bar stays closed.
        leaveAndComeBack();
        // Waits until the device list stops changing, so the hidden check comes after the reloads
        // that follow coming back.
        Lists.settled(main.get().findViewById(R.id.recycleView));
        assertTrue("stays closed", !shown(message));

        // A newer notice comes, and shows alone.
        JsonObject newer = new JsonObject();
        newer.addProperty("id", 2);
        newer.addProperty("message", "Service pause on Sunday 02:00-04:00");
        newer.addProperty("status", 1);
        newer.addProperty("updateTime", "2026-12-20 09:00:00");
        // The new entry goes after the seeded one, so seededNotice still returns the first notice,
        // whose message must stay hidden.
        CloudServer.state().arr("notifications").add(newer);
        leaveAndComeBack();
        AppStarter.waitFor(() -> shown("Service pause on Sunday 02:00-04:00"));
        assertTrue("the closed one stays closed", !shown(message));
    }

    /** The tappable part of the bar right of the notice's text (its close icon). */
    private SemanticsMatcher rightOf(String message) {
        Rect text = compose.onNode(hasText(message, true, false), false).fetchSemanticsNode("no " + message).getBoundsInRoot();
        return hasClickAction().and(new SemanticsMatcher("right of " + message, node -> {
            Rect r = node.getBoundsInRoot();
            // Worked example: text bounds from top 100 to bottom 140 accept a node whose vertical
            // middle lies strictly between 80 and 160 and whose left edge is at or past the text's
            // right edge.
            float middle = (r.getTop() + r.getBottom()) / 2;
            return r.getLeft() >= text.getRight() && middle > text.getTop() - 20 && middle < text.getBottom() + 20;
        }));
    }
}
