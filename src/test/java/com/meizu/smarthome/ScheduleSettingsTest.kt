/*
 * Opens a device's settings screen from a signed-in main activity, taps its timing row and works
 * the Compose schedule list and sheet. Each result is checked in the cloud server's schedules
 * object, under the node id the test passes. Each test starts with openList, which keeps the list
 * activity in Pages. tearDown then closes it before the settings screen and main, and stops the
 * server and the process. addOpening and saveIsRefused are shared steps, and the four
 * ...TimingRowAddsASchedule tests run the same add against four device ids and nodes.
 */
package com.meizu.smarthome

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import cloud.CloudServer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.meizu.common.widget.TimePicker
import com.meizu.smarthome.compose.biz.timing.TimingListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Schedules (compose/biz/timing) from the timing rows of the light's, outlet's, switch's and floor
 * lamp's settings screens, signed in; each kept by the cloud stand-in under the device's mesh node.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleSettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var main: ActivityController<MainActivity>
    /**
     * Null until openList runs, so tearDown closes it only when it was set.
     */
    private var screen: SettingScreen? = null

    @Before
    fun setUp() {
        AppStarter.useCloudStandIn()
        AppStarter.forgetEarlierRuns()
        main = AppStarter.signIn(compose)
    }

    @After
    fun tearDown() {
        // Closing order: the pages kept by Pages first, then the settings screen, then main.
        Pages.closeAll()
        screen?.close()
        main.pause().stop().destroy()
        CloudServer.stop()
        AppStarter.endProcess()
    }

    private fun schedules(node: String): JsonArray =
        CloudServer.state().obj("schedules").getAsJsonArray(node) ?: JsonArray()

    /**
     * The schedule's days array as JSON text, for example [2,3,4,5], so it can be compared as a
     * string.
     */
    private fun days(timing: JsonObject) = timing.getAsJsonObject("schedule").get("days").toString()

    /** The device's settings screen, its timing row, and the schedule list it opens, loaded. */
    private fun openList(deviceId: String, row: Int) {
        screen = SettingScreen.open(main, deviceId).also { it.tap(row) }
        // The timing row starts TimingListActivity. Keeping it lets Pages.closeAll destroy it in
        // tearDown.
        Pages.keep(AppStarter.openStarted(TimingListActivity::class.java))
        // The list counts as loaded once the create button's text shows. After that, 1000 ms more
        // pass before the test acts.
        AppStarter.waitFor { Pages.shows(compose, main.get().getString(R.string.btn_create_timing)) }
        AppStarter.pass(1000)
    }

    /** Create: an opening time, every weekday but Monday (the new schedule's days less Day1). */
    private fun addOpening(node: String) {
        val before = schedules(node).size()
        // Taps create, the open type, then txt_day1. The sheet starts with days 1 to 5, so tapping
        // day 1 removes it and leaves [2,3,4,5].
        Pages.tap(compose, main.get().getString(R.string.btn_create_timing))
        Pages.tap(compose, main.get().getString(R.string.txt_timing_open))
        Pages.tap(compose, main.get().getString(R.string.txt_day1))
        Pages.shotTop("timing-sheet")
        Pages.tap(compose, main.get().getString(R.string.txt_save))
        AppStarter.waitFor { schedules(node).size() == before + 1 }
        // The new schedule is the array's last element.
        val added = schedules(node).last().asJsonObject
        assertEquals("[2,3,4,5]", days(added))
        AppStarter.waitFor { Pages.shows(compose, "08:00") }
    }

    @Test
    fun lightTimingRowAddsASchedule() {
        openList("1004", R.string.txt_timing_open_or_close)
        Pages.shot("timing-list")
        addOpening("03ab0c1d2e3f4b01")
    }

    @Test
    fun firstScheduleShowsWholeBelowTheAppBar() {
        openList("1004", R.string.txt_timing_open_or_close)
        // The app bar: the Surface (a container node) that holds the title.
        var bar = compose.onNode(hasText(main.get().getString(R.string.txt_timing)), true).fetchSemanticsNode()
        // Walks up from the title's node to the nearest container node. parent!! throws if the
        // root is reached without finding one.
        while (bar.config.getOrNull(SemanticsProperties.IsContainer) != true) bar = bar.parent!!
        val days = compose.onNode(hasText(main.get().getString(R.string.txt_Saturday), true), true).fetchSemanticsNode()
        // Saturday's text is in the first schedule's row. Its top must be at or below the bar's
        // bottom, so no part of the row sits under the bar.
        assertTrue("${days.boundsInRoot} under ${bar.boundsInRoot}", days.boundsInRoot.top >= bar.boundsInRoot.bottom)
    }

    /** Save refused by checkSaveCondition: its tip shows, the sheet stays open, the cloud keeps what it had. */
    private fun saveIsRefused(node: String, tip: Int, shot: String) {
        val before = schedules(node).size()
        Pages.tap(compose, main.get().getString(R.string.txt_save))
        assertEquals(main.get().getString(tip), ShadowToast.getTextOfLatestToast())
        Pages.shotTop(shot)
        assertTrue(Pages.shows(compose, main.get().getString(R.string.txt_save)))
        assertEquals(before, schedules(node).size())
        // Cancel closes the refused sheet, so the next step starts from the list.
        Pages.tap(compose, main.get().getString(R.string.txt_cancel))
    }

    /**
     * Searches the view tree depth first and returns the first TimePicker, or null when there is
     * none.
     */
    private fun timePicker(view: View): TimePicker? = view as? TimePicker
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { timePicker(group.getChildAt(it)) } }

    @Test
    fun sameScheduleOrEqualTimesAreRefused() {
        openList("1004", R.string.txt_timing_open_or_close)
        // On and off, the opening wheel turned to the closing time 18:00.
        Pages.tap(compose, main.get().getString(R.string.btn_create_timing))
        Pages.tap(compose, main.get().getString(R.string.txt_timing_on_and_off))
        Pages.tap(compose, main.get().getString(R.string.txt_open_curtain_time))
        val dialog = AppStarter.shownDialog()!!
        // Setting the opening hour to 18 makes it 18:00, equal to the closing time. Two nodes then
        // show 18:00, and saving is refused with the period tip.
        timePicker(dialog.window!!.decorView)!!.setCurrentHour(18)
        AppStarter.agree(dialog)
        AppStarter.waitFor { compose.onAllNodes(hasText("18:00"), false).fetchSemanticsNodes().size == 2 }
        saveIsRefused("03ab0c1d2e3f4b01", R.string.txr_timing_period_tip, "timing-equal-times")
        // The same opening twice: the second is refused.
        addOpening("03ab0c1d2e3f4b01")
        Pages.shot("timing-list-saved")
        // A second opening with the same type and days as the one addOpening just saved, so it
        // must be refused as existing.
        Pages.tap(compose, main.get().getString(R.string.btn_create_timing))
        Pages.tap(compose, main.get().getString(R.string.txt_timing_open))
        Pages.tap(compose, main.get().getString(R.string.txt_day1))
        saveIsRefused("03ab0c1d2e3f4b01", R.string.txt_exist_timing_tip, "timing-exists")
    }

    @Test
    fun lightScheduleIsEditedFromTheList() {
        openList("1004", R.string.txt_timing_open_or_close)
        // The seed's closing time at 22:00 on the weekend; Monday added.
        AppStarter.waitFor { Pages.shows(compose, "22:00") }
        // Clicking the first 22:00 row opens it for editing. Tapping day 1 adds Monday to the
        // weekend days 6 and 7, so the saved days become [1,6,7].
        compose.onAllNodes(hasText("22:00"), false)[0].performTouchInput { click() }
        AppStarter.pass(500)
        Pages.tap(compose, main.get().getString(R.string.txt_day1))
        Pages.tap(compose, main.get().getString(R.string.txt_save))
        AppStarter.waitFor { days(schedules("03ab0c1d2e3f4b01")[0].asJsonObject) == "[1,6,7]" }
        // Still one schedule, so the edit replaced the existing schedule instead of adding a new
        // one.
        assertEquals(1, schedules("03ab0c1d2e3f4b01").size())
    }

    @Test
    fun lightScheduleIsDeletedFromTheList() {
        openList("1004", R.string.txt_timing_open_or_close)
        // A long press selects the schedule.
        compose.onAllNodes(hasText("22:00"), false)[0].performTouchInput { longClick() }
        AppStarter.pass(500)
        // The first Delete is the list's action and the second confirms it in the window on top,
        // which shotTop captures between the two taps.
        Pages.tap(compose, main.get().getString(R.string.delete))
        Pages.shotTop("timing-delete")
        Pages.tap(compose, main.get().getString(R.string.delete))
        // Deleting the node's only schedule leaves its array empty, and the list then shows its
        // no-timing text.
        AppStarter.waitFor { schedules("03ab0c1d2e3f4b01").size() == 0 }
        AppStarter.waitFor { Pages.shows(compose, main.get().getString(R.string.txt_no_timing)) }
    }

    @Test
    fun outletTimingRowAddsASchedule() {
        // Each device id has its own node key under schedules, and the add must land under that
        // node.
        openList("1002", R.string.txt_timing_open_or_close)
        addOpening("03ab0c1d2e3f4a02")
    }

    @Test
    fun switchTimingRowAddsASchedule() {
        openList("1011", R.string.txt_timing_open_or_close)
        addOpening("03ab0c1d2e3f4a0a")
    }

    @Test
    fun floorLampTimingRowAddsASchedule() {
        openList("1008", R.string.txt_timing_open_or_close)
        addOpening("03ab0c1d2e3f4a07")
    }
}
