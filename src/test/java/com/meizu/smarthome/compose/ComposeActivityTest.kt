/*
 * Robolectric tests that start ComposeActivity through its static start helpers, as its callers
 * do, then check which strings the Compose page shows. Each test passes a launch lambda to open.
 * open runs the lambda against the application, takes the intent Robolectric recorded, checks that
 * it targets ComposeActivity, and builds the activity from it. The controller it keeps is what
 * tearDown uses to shut the activity down. setUp runs its two AppStarter calls before each test.
 */
package com.meizu.smarthome.compose

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.meizu.smarthome.AppStarter
import com.meizu.smarthome.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** ComposeActivity started as its callers start it shows the page of the page type under its title. */
@RunWith(RobolectricTestRunner::class)
class ComposeActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by open. It stays null if a test fails before an activity is built, and the safe call in
     * tearDown allows for that.
     */
    private var controller: ActivityController<ComposeActivity>? = null

    @Before
    fun setUp() {
        AppStarter.useClosedLocalPort()
        AppStarter.forgetEarlierRuns()
    }

    @After
    fun tearDown() {
        // Skips an activity that is already destroyed, so its lifecycle is not driven through
        // pause, stop and destroy a second time before AppStarter.endProcess runs.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        AppStarter.endProcess()
    }

    /** Runs the caller's start and opens the activity from the intent it sent. */
    private fun open(start: (Application) -> Unit): ComposeActivity {
        val app = ApplicationProvider.getApplicationContext<Application>()
        start(app)
        // nextStartedActivity removes and returns the oldest intent the shadow application
        // recorded, so null here means the start helper launched nothing.
        val intent: Intent? = shadowOf(app).nextStartedActivity
        assertNotNull("ComposeActivity.start sent no intent", intent)
        assertEquals(ComposeActivity::class.java.name, intent!!.component!!.className)
        // setup drives create, start, post-create, resume and visible, so the Compose content
        // exists before the rule looks up nodes.
        controller = Robolectric.buildActivity(ComposeActivity::class.java, intent).setup()
        return controller!!.get()
    }

    @Test
    fun serviceModePageShowsBothModes() {
        // As UserPolicyActivity opens it.
        val activity = open { ComposeActivity.start(it, ComposePageType.SERVICE_MODE, null) }
        // Each expected text is read from the activity's resources, so the check follows whatever
        // locale and configuration Robolectric runs with.
        compose.onNodeWithText(activity.getString(R.string.txt_service_mode)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.txt_complete_mode)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.txt_basic_mode)).assertExists()
    }

    @Test
    fun laboratoryPageShowsDeepDimmingSwitch() {
        // As LightSettingComponent opens it for a light.
        val activity = open { ComposeActivity.startWithDeviceId(it, ComposePageType.LABORATORY, "1001") }
        compose.onNodeWithText(activity.getString(R.string.txt_laboratory)).assertExists()
        compose.onNodeWithText(activity.getString(R.string.txt_deep_diming_mode)).assertExists()
    }
}
