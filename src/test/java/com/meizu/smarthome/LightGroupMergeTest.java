package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.recyclerview.widget.RecyclerView;

import cloud.CloudServer;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The light group's create-group row merges another group of its product into it. */
@RunWith(RobolectricTestRunner.class)
public class LightGroupMergeTest {
    @Rule
    public final ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    private ActivityController<MainActivity> mMain;
    private SettingScreen mScreen;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        // A second group of the light group's product, so there is one to merge.
        PairedEarlier.secondLightGroup();
        mMain = AppStarter.signIn(compose);
    }

    @After
    public void tearDown() throws Exception {
        mScreen.close();
        mMain.pause().stop().destroy();
        CloudServer.stop();
        AppStarter.endProcess();
    }

    /** Opens the create-group row's dialog and picks the other group in it. */
    private Dialog pickTheOtherGroup() {
        mScreen = SettingScreen.open(mMain, "1004");
        mScreen.tap(R.string.group_add_device);
        Dialog pick = SettingScreen.dialog(R.id.pick_merge_root);
        RecyclerView groups = pick.findViewById(R.id.recycleView);
        // The groups load after the list was first laid out; the host asks for the next layout pass
        // at once rather than wait for the sheet's next one.
        Pages.waitWhileTimePasses(() -> {
            groups.requestLayout();
            return groups.getChildCount() > 0;
        });
        Pages.shotTop("merge-pick");
        Lists.tap(groups, Lists.item(groups, "Group two"));
        return pick;
    }

    @Test
    public void createGroupRowMergesTheOtherGroupIntoThisOne() {
        Dialog pick = pickTheOtherGroup();
        AppStarter.tap(pick.findViewById(R.id.create_btn));
        // Merged in the cloud: the other group's lights are in this one, the other group gone.
        AppStarter.waitFor(() -> CloudServer.state().iot("mesh_group_104") == null);
        assertEquals(4, CloudServer.state().iot("mesh_group_1").getAsJsonArray("devices").size());
        Pages.waitWhileTimePasses(() -> SettingScreen.shows(R.id.mesh_merge_succeed_root));
        Pages.shotTop("merge-succeed");
    }

    @Test
    public void mergeThatCannotStartShowsTheFailurePageWhoseRetryMerges() {
        Dialog pick = pickTheOtherGroup();
        // The cloud has no state of the other group for now, so the merge can't start.
        JsonObject other = CloudServer.state().obj("iotStates").remove("mesh_group_104").getAsJsonObject();
        AppStarter.tap(pick.findViewById(R.id.create_btn));
        Pages.waitWhileTimePasses(() -> SettingScreen.shows(R.id.merge_result_root));
        Pages.shotTop("merge-failed");
        assertEquals(2, CloudServer.state().iot("mesh_group_1").getAsJsonArray("devices").size());

        CloudServer.state().obj("iotStates").add("mesh_group_104", other);
        AppStarter.tap(SettingScreen.dialog(R.id.merge_result_root).findViewById(R.id.retry_btn));
        Pages.waitWhileTimePasses(() -> SettingScreen.shows(R.id.mesh_merge_succeed_root));
        assertEquals(4, CloudServer.state().iot("mesh_group_1").getAsJsonArray("devices").size());
    }
}
