/*
 * Signed-in tests of the settings screen of device "1008". Each test taps a row and waits with
 * AppStarter.waitFor until the lamp's property, read from the cloud under LAMP, takes the expected
 * string value. Rows that open a Compose page have the started ComposeActivity passed to
 * Pages.keep; tearDown later calls Pages.closeAll. The auto-LED row opens a dialog on the settings
 * screen itself, not a page.
 */
package com.meizu.smarthome

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import cloud.CloudServer
import com.meizu.smarthome.compose.ComposeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The floor lamp's settings rows, signed in: its Compose pages and the auto-LED row. */
@RunWith(RobolectricTestRunner::class)
class FloorLampSettingsTest {
    /**
     * The empty rule starts no activity. It only finds Compose nodes in whichever activity the
     * test has open, so it is passed to signIn, Pages.tap and Pages.shows.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var main: ActivityController<MainActivity>
    private lateinit var screen: SettingScreen

    @Before
    fun setUp() {
        // The cloud is set up and earlier runs are forgotten before signing in, and the settings
        // screen is opened from the signed-in main activity.
        AppStarter.useCloudStandIn()
        AppStarter.forgetEarlierRuns()
        main = AppStarter.signIn(compose)
        screen = SettingScreen.open(main, "1008")
    }

    @After
    fun tearDown() {
        // Teardown runs in reverse: pages, then the settings screen, then the main activity's
        // lifecycle, and only then the cloud and the process.
        Pages.closeAll()
        screen.close()
        main.pause().stop().destroy()
        CloudServer.stop()
        AppStarter.endProcess()
    }

    /**
     * Resolves the string resource through the running activity, so taps and checks use the label
     * the app shows.
     */
    private fun text(id: Int) = main.get().getString(id)

    /**
     * Reads property `key` of LAMP from the cloud as a string, for example "4" for led_mode.
     */
    private fun lamp(key: String) = Pages.cloud(LAMP, key)

    /**
     * The tap starts the page's ComposeActivity, which openStarted picks up and Pages.keep holds.
     */
    private fun openPage(row: Int) {
        screen.tap(row)
        Pages.keep(AppStarter.openStarted(ComposeActivity::class.java))
    }

    @Test
    fun focusModeRowOpensItsPageAndEntersFocusMode() {
        openPage(R.string.txt_focus_mode)
        Pages.shot("focus-mode")
        Pages.tap(compose, text(R.string.txt_enter_focus_mode))
        // The lamp reports focus mode as its LED mode 4.
        AppStarter.waitFor { lamp("led_mode") == "4" }
    }

    @Test
    fun presenceSensingRowOpensItsPageAndSetsTheBacklightAndDistance() {
        openPage(R.string.txt_seat_sense)
        Pages.shot("body-reactive")
        Pages.tap(compose, text(R.string.txt_back_light))
        // Turning the backlight on shows in the cloud as body_reactive_led "1".
        AppStarter.waitFor { lamp("body_reactive_led") == "1" }
        Pages.tap(compose, text(R.string.txt_seat_distance))
        Pages.keep(AppStarter.openStarted(ComposeActivity::class.java))
        Pages.shot("sense-distance")
        // The third distance offered, as the lamp counts it.
        Pages.tap(compose, text(R.string.txt_seat_distance3))
        AppStarter.waitFor { lamp("body_reactive_distance") == "4" }
    }

    @Test
    fun presenceSensingPageSetsTheTimeBeforeTurningOff() {
        openPage(R.string.txt_seat_sense)
        // The lamp's time before turning off, the longest.
        AppStarter.waitFor { Pages.shows(compose, text(R.string.txt_seat_duration4)) }
        Pages.shot("body-reactive-seeded")
        Pages.tap(compose, text(R.string.txt_seat_duration))
        Pages.keep(AppStarter.openStarted(ComposeActivity::class.java))
        Pages.shot("sense-duration")
        Pages.tap(compose, text(R.string.txt_seat_duration3))
        // The third duration label is stored as no_body_time "3".
        AppStarter.waitFor { lamp("no_body_time") == "3" }
    }

    @Test
    fun screenDisplayRowOpensItsPageAndSetsTheScreen() {
        openPage(R.string.txt_screen_display)
        // The lamp's screen hours: on at 07:00, off at 22:30.
        AppStarter.waitFor { Pages.shows(compose, "22:30") }
        assertTrue(Pages.shows(compose, "07:00"))
        Pages.shot("screen-display")
        // screen_close is recorded before the tap, so the check only asks that it changed, not
        // what it became.
        val before = lamp("screen_close")
        Pages.tap(compose, text(R.string.txt_screen_display))
        AppStarter.waitFor { lamp("screen_close") != before }
    }

    @Test
    fun autoLedRowPicksTheModeInItsDialog() {
        screen.tap(R.string.txt_auto_led)
        Pages.tap(compose, text(R.string.txt_auto_led_mode3))
        // The dialog is found by its title text, and button1 is the alert's positive button, which
        // confirms the choice.
        SettingScreen.press(SettingScreen.dialog(text(R.string.txt_auto_led_effect)), android.R.id.button1)
        AppStarter.waitFor { lamp("auto_led_mode") == "3" }
        // After confirming, the auto_led row's summary shows the chosen mode's label.
        assertEquals(text(R.string.txt_auto_led_mode3), screen.row("auto_led").summary.toString())
    }

    companion object {
        private const val LAMP = "mesh_group_4"
    }
}
