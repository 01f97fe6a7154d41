package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;

import cloud.CloudServer;

import com.google.gson.JsonArray;
import com.meizu.smarthome.activity.CurtainChangeDirectionActivity;
import com.meizu.smarthome.activity.CurtainPickStyleActivity;
import com.meizu.smarthome.activity.CurtainTripSettingActivity;
import com.meizu.smarthome.activity.EditTimingActivity;
import com.meizu.smarthome.activity.TimingListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The curtain's settings rows, signed in: schedules, style, direction, trip, manual start. */
@RunWith(RobolectricTestRunner.class)
public class CurtainSettingsTest {
    private static final String CURTAIN = "mesh_group_5";
    private static final String NODE = "03ab0c1d2e3f4a08";

    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private ActivityController<MainActivity> mMain;
    private SettingScreen mScreen;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        mMain = AppStarter.signIn(compose);
        mScreen = SettingScreen.open(mMain, "1009");
    }

    @After
    public void tearDown() throws Exception {
        Pages.closeAll();
        mScreen.close();
        mMain.pause().stop().destroy();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    private static JsonArray schedules() {
        JsonArray list = CloudServer.state().obj("schedules").getAsJsonArray(NODE);
        return list == null ? new JsonArray() : list;
    }

    /** A page that from started for a result has finished: its result goes back to from. */
    private static void resultTo(Activity from, Intent request, ActivityController<? extends Activity> page) {
        shadowOf(from).receiveResult(request, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        page.pause().stop().destroy();
        AppStarter.pass(500);
    }

    /** The timing row's schedule list, loaded. */
    private ActivityController<TimingListActivity> openList() {
        mScreen.tap(R.string.txt_timing_open_or_close);
        ActivityController<TimingListActivity> list = Pages.keep(AppStarter.openStarted(TimingListActivity.class));
        AppStarter.waitFor(() -> list.get().findViewById(R.id.btn_timing).isShown());
        return list;
    }

    /** The seed's schedule (weekends, 9:00 to 21:00) tapped in the list: its edit page, open. */
    private ActivityController<EditTimingActivity> editSeeded(ActivityController<TimingListActivity> list) {
        RecyclerView rows = list.get().findViewById(R.id.rv_view);
        AppStarter.waitFor(() -> rows.getChildCount() == 1);
        SettingScreen.clearStarted();
        Lists.tap(rows, rows.getChildAt(0));
        mRequest = SettingScreen.started();
        return Pages.keep(Robolectric.buildActivity(EditTimingActivity.class, mRequest).setup());
    }

    private Intent mRequest;

    @Test
    public void timingRowAddsAScheduleThroughTheEditPage() {
        ActivityController<TimingListActivity> list = openList();
        Pages.shot("curtain-timing-list");
        SettingScreen.clearStarted();
        AppStarter.tap(list.get().findViewById(R.id.btn_timing));
        Intent request = SettingScreen.started();
        ActivityController<EditTimingActivity> edit = Pages.keep(Robolectric.buildActivity(EditTimingActivity.class, request).setup());
        Pages.shot("curtain-timing-edit");
        AppStarter.tap(edit.get().findViewById(R.id.tv_day6));
        AppStarter.tap(edit.get().findViewById(R.id.save));
        AppStarter.pass(1000);
        assertTrue(edit.get().isFinishing());
        resultTo(list.get(), request, edit);

        AppStarter.waitFor(() -> schedules().size() == 2);
        AppStarter.waitFor(() -> list.get().findViewById(R.id.rv_view).isShown());
        Pages.shot("curtain-timing-list2");
    }

    @Test
    public void scheduleIsEditedOnItsPage() {
        ActivityController<TimingListActivity> list = openList();
        ActivityController<EditTimingActivity> edit = editSeeded(list);
        AppStarter.tap(edit.get().findViewById(R.id.tv_day1));
        AppStarter.tap(edit.get().findViewById(R.id.save));
        AppStarter.pass(1000);
        resultTo(list.get(), mRequest, edit);
        AppStarter.waitFor(() -> "[1,6,7]".equals(schedules().get(0).getAsJsonObject().getAsJsonObject("schedule").get("days").toString()));
        assertEquals(1, schedules().size());
    }

    @Test
    public void scheduleIsDeletedOnItsPage() {
        ActivityController<TimingListActivity> list = openList();
        ActivityController<EditTimingActivity> edit = editSeeded(list);
        AppStarter.tap(edit.get().findViewById(R.id.btn_delete));
        SettingScreen.press(SettingScreen.dialog(), android.R.id.button1);
        AppStarter.pass(1000);
        resultTo(list.get(), mRequest, edit);
        AppStarter.waitFor(() -> schedules().size() == 0);
        AppStarter.waitFor(() -> list.get().findViewById(R.id.layout_no_timing).isShown());
    }

    @Test
    public void styleRowPicksTheCurtainsStyle() {
        assertEquals("双开", String.valueOf(mScreen.row("curtain_open_style").getSummary()));
        mScreen.tap(R.string.curtain_open_style);
        ActivityController<CurtainPickStyleActivity> style = Pages.keep(mScreen.opened(CurtainPickStyleActivity.class));
        Pages.shot("curtain-style");
        AppStarter.tap(style.get().findViewById(R.id.layout_zuo_kai));
        AppStarter.tap(style.get().findViewById(R.id.btn_ok));
        assertTrue(style.get().isFinishing());
        mScreen.resultOf(style);
        assertEquals("左开", String.valueOf(mScreen.row("curtain_open_style").getSummary()));
    }

    @Test
    public void reverseRowTurnsTheMotorAndOffersTheTripPage() {
        assertEquals("1", Pages.cloud(CURTAIN, "direction"));
        mScreen.tap(R.string.txt_curtain_reverse);
        ActivityController<CurtainChangeDirectionActivity> reverse = Pages.keep(mScreen.opened(CurtainChangeDirectionActivity.class));
        Pages.shot("curtain-direction");
        AppStarter.tap(reverse.get().findViewById(R.id.btn_ok));
        AppStarter.waitFor(() -> "2".equals(Pages.cloud(CURTAIN, "direction")));
        // Done: the trip is set again from its own page.
        AppStarter.waitFor(() -> SettingScreen.dialog() != null);
        SettingScreen.press(SettingScreen.dialog(), android.R.id.button1);
        assertEquals(CurtainTripSettingActivity.class.getName(), SettingScreen.started().getComponent().getClassName());
        assertTrue(reverse.get().isFinishing());
    }

    @Test
    public void clearTripRowClearsTheCurtainsTrip() {
        assertEquals("1", Pages.cloud(CURTAIN, "hasTrip"));
        mScreen.tap(R.string.txt_clear_curtain_trip_1);
        Dialog sheet = SettingScreen.dialog();
        AppStarter.tap(AppStarter.viewWithText(sheet.getWindow().getDecorView(), mMain.get().getString(R.string.txt_clear_curtain_trip)));
        AppStarter.waitFor(() -> "0".equals(Pages.cloud(CURTAIN, "hasTrip")));
    }

    @Test
    public void manualStartRowSetsTheCurtain() {
        assertEquals("1", Pages.cloud(CURTAIN, "munualStartEnable"));
        mScreen.tap(R.string.txt_manual_start);
        AppStarter.waitFor(() -> "0".equals(Pages.cloud(CURTAIN, "munualStartEnable")));
    }
}
