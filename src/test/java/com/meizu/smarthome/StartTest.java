/*
 * Starts MainActivity as the launcher would and checks the first-run consent flow. The hello
 * fragment fills main_root with no dialog, and after 2000 ms of passed time the consent dialog is
 * shown. One test agrees and gets the tab shell with the device tab. The other refuses twice, then
 * accepts basic mode. PolicyHelper's consent and basic-mode flags are the state checked at each
 * step. setUp points AppStarter at a closed local port and forgets earlier runs; tearDown destroys
 * a live activity and ends the process.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import com.meizu.smarthome.fragment.HelloFragment;
import com.meizu.smarthome.policy.PolicyHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start from the launcher: hello screen, consent dialog, then the tab shell or basic mode. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set by startAndWaitForConsent; stays null if a test fails before the start, which tearDown
     * checks for.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        AppStarter.useClosedLocalPort();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        // Skips the lifecycle calls when nothing was started or the activity is already destroyed,
        // so tearDown cannot fail on a second destroy.
        if (mController != null && !mController.get().isDestroyed()) {
            mController.pause().stop().destroy();
        }
        AppStarter.endProcess();
    }

    /**
     * Shared first half of both tests: it asserts the first-run state before the dialog and
     * returns the consent dialog with consent still not given.
     */
    private Dialog startAndWaitForConsent() {
        mController = AppStarter.start();
        MainActivity activity = mController.get();
        // First run: the hello screen and no dialog yet.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_root) instanceof HelloFragment);
        // No dialog may be up while the hello screen shows, so the dialog found after the wait is
        // the one the hello screen led to.
        assertNull(AppStarter.shownDialog());
        AppStarter.pass(2000);
        Dialog consent = AppStarter.shownDialog();
        assertNotNull("consent dialog shown after the hello screen", consent);
        // Consent must still be false here so that agree and refuse have an effect the tests can
        // see.
        assertFalse(PolicyHelper.isCtaAllowed());
        return consent;
    }

    @Test
    public void agreeingShowsTheDeviceTab() {
        Dialog consent = startAndWaitForConsent();
        assertEquals(mController.get().getString(R.string.app_name), String.valueOf(AppStarter.title(consent)));

        AppStarter.agree(consent);

        assertFalse(consent.isShowing());
        assertTrue(PolicyHelper.isCtaAllowed());
        assertFalse(PolicyHelper.isBasicMode());
        MainActivity activity = mController.get();
        ViewGroup tabs = activity.findViewById(R.id.tab_view_container);
        assertNotNull(tabs);
        // Exactly one child: the tab container holds only the selected tab's content, the device
        // tab.
        assertEquals(1, tabs.getChildCount());
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.main_root) instanceof HelloFragment);
        // add_icon is found inside the tab container, which shows that the device tab's own
        // content was inflated.
        assertNotNull("device tab content", tabs.findViewById(R.id.add_icon));
    }

    @Test
    public void refusingOffersBasicMode() {
        Dialog consent = startAndWaitForConsent();

        AppStarter.refuse(consent);
        // The refusal is asked once more.
        Dialog confirm = AppStarter.shownDialog();
        assertNotNull(confirm);
        AppStarter.refuse(confirm);

        Dialog basic = AppStarter.shownDialog();
        assertNotNull("basic mode offered", basic);
        // The basic-mode offer must be a new dialog, not the consent dialog still on screen.
        assertNotSame(consent, basic);
        MainActivity activity = mController.get();
        assertEquals(activity.getString(R.string.txt_basic_mode), String.valueOf(AppStarter.title(basic)));
        assertFalse(PolicyHelper.isCtaAllowed());

        // Accepting basic mode sets that flag but leaves consent false, and the activity keeps
        // running instead of finishing.
        AppStarter.agree(basic);
        assertTrue(PolicyHelper.isBasicMode());
        assertFalse(PolicyHelper.isCtaAllowed());
        assertFalse(activity.isFinishing());
    }
}
