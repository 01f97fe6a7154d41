/*
 * Drives the session check behind ActivityListener.onCta against CloudServer and watches the
 * outcome through two local broadcast actions. setUp selects the backend, resets earlier runs, and
 * registers a receiver that records each ON_LOGOUT and ON_TOKEN_REFRESH action it gets. Each test
 * seeds AccountStore with doLogin and then calls checkSession, which shows an activity, moves the
 * clock past an hour and calls onCta. It polls until the expected broadcast arrives and only then
 * reads AccountStore. A refused token must leave the tokens, bizId and user info cleared. An
 * accepted one must leave a new pair that matches CloudServer's first account, with the bizId kept
 * and no logout sent.
 */
package com.meizu.smarthome.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.meizu.smarthome.ActivityListener;
import com.meizu.smarthome.AppStarter;
import com.meizu.smarthome.bean.UserInfoBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.CloudServer;

/**
 * The session check the app runs once consent is given (ActivityListener.onCta): a stored refresh
 * token the cloud refuses signs the app out; one it accepts renews both tokens.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRefreshTest {
    /**
     * Filled by the receiver and read by waitFor's predicates. JUnit makes one test instance per
     * test method, so each test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        Context context = ApplicationProvider.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meizu.smarthome.action.ON_LOGOUT");
        filter.addAction("com.meizu.smarthome.action.ON_TOKEN_REFRESH");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
        // process are recorded.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /**
     * Up to 2000 rounds of idling the main looper and sleeping 10 ms. Local broadcasts are
     * delivered through that looper, so the receiver can fill broadcasts between checks.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    /** A page is shown an hour after the last check, then the post-consent start runs the session check. */
    private static void checkSession() {
        // A plain activity is built and resumed before the clock moves.
        Robolectric.buildActivity(Activity.class).setup();
        // 60 * 60 * 1000 + 1000 is 3,601,000 ms, one second beyond a full hour.
        AppStarter.pass(60 * 60 * 1000 + 1000);
        ActivityListener.getInstance().onCta();
    }

    @Test
    public void refusedRefreshTokenSignsOut() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // The refresh token is the first string and the access token the second, followed by the
        // bizId "10001" and false.
        AccountStore.INSTANCE.doLogin(context, "expired-refresh-token", "expired-access-token", "10001", false);
        // User info is stored as well, so the test can show that the logout clears it.
        AccountStore.INSTANCE.saveUserInfo(new UserInfoBean("13800000000", "demo", "10001", 42));

        checkSession();
        waitFor(() -> broadcasts.contains("com.meizu.smarthome.action.ON_LOGOUT"));

        // Read only after ON_LOGOUT has arrived.
        assertNull(AccountStore.INSTANCE.getAccessToken());
        assertNull(AccountStore.INSTANCE.getRefreshToken());
        // A cleared bizId reads as an empty string, while the tokens and user info read as null.
        assertEquals("", AccountStore.INSTANCE.getBizId());
        assertNull(AccountStore.INSTANCE.getUserInfo());
    }

    @Test
    public void acceptedRefreshTokenRenewsTheTokens() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AccountStore.INSTANCE.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false);

        checkSession();
        waitFor(() -> broadcasts.contains("com.meizu.smarthome.action.ON_TOKEN_REFRESH"));

        String access = AccountStore.INSTANCE.getAccessToken();
        assertNotNull(access);
        assertNotEquals("demo-access-token", access);
        // Both tokens must differ from the seeded ones, so the refresh token cannot survive
        // unchanged.
        assertNotEquals("demo-refresh-token", AccountStore.INSTANCE.getRefreshToken());
        // The stored pair is the one the cloud now holds for the account.
        assertEquals(access, CloudServer.state().arr("accounts").get(0).getAsJsonObject()
                .get("accessToken").getAsString());
        assertEquals("10001", AccountStore.INSTANCE.getBizId());
        // Checked after the refresh broadcast has arrived, so any logout sent before that point
        // would already be in the list.
        assertTrue(!broadcasts.contains("com.meizu.smarthome.action.ON_LOGOUT"));
    }
}
