/*
 * Signs in against the cloud server, works the rooms tab through the UI and checks each change by
 * reading the server's state. The changes are adding, renaming, deleting and drag-reordering
 * rooms, plus moving a device into a new room. roomsTab is the common entry: it waits for the
 * device list, switches tabs and waits for the first listed room. rooms() reads the server's
 * roomOrder, so tests compare the UI with the cloud's order. tearDown destroys main if it was
 * opened, then stops the server and ends the process in a finally block.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.recyclerview.widget.RecyclerView;

import cloud.CloudServer;
import cloud.CloudState;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rooms tab after signing in: add, rename, delete and reorder rooms, a room's screen, picking devices into a room. */
@RunWith(RobolectricTestRunner.class)
public class RoomTabTest {
    /**
     * createEmptyComposeRule launches no activity of its own. The tests start theirs through
     * AppStarter, and the rule queries the compose content those activities show.
     */
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Set by roomsTab. It stays null when a test fails before signing in, which is why tearDown
     * checks it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // With -Dstart.log=true, the log output goes to standard output.
        if (Boolean.getBoolean("start.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        // The finally block stops the server and ends the process even when destroying the
        // activity throws.
        try {
            if (main != null && !main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        } finally {
            CloudServer.stop();
            AppStarter.endProcess();
        }
    }

    private static CloudState cloud() {
        return CloudServer.state();
    }

    /** The account's rooms in the cloud's order, the default room left out. */
    private static List<JsonObject> rooms() {
        List<JsonObject> out = new ArrayList<>();
        // An id with no room behind it is skipped rather than failing. The room whose def is "1"
        // is left out, so index 0 is the first room the tab lists.
        for (String id : CloudState.csv(cloud().root, "roomOrder")) {
            JsonObject room = cloud().room(Long.parseLong(id));
            if (room != null && !"1".equals(CloudState.str(room, "def"))) {
                out.add(room);
            }
        }
        return out;
    }

    private static String name(JsonObject room) {
        return CloudState.str(room, "name");
    }

    /** Signs in, opens the rooms tab and waits until it shows the first room. */
    private RecyclerView roomsTab() {
        main = AppStarter.signIn(compose);
        RecyclerView devices = main.get().findViewById(R.id.recycleView);
        // The second device in deviceOrder being listed shows the home list has loaded before the
        // tab switch. Reading index 1 needs at least two devices in the order.
        String device = CloudState.str(cloud().device(CloudState.csv(cloud().root, "deviceOrder").get(1)), "deviceName");
        AppStarter.waitFor(() -> Lists.names(devices).contains(device));
        Lists.settled(devices);
        main.get().findViewById(R.id.tab_room).performClick();
        AppStarter.pass(300);
        // The rooms list is looked up inside the tab container once 300 ms have passed. A null
        // list means the tab did not switch.
        RecyclerView list = Lists.shownList(main.get().findViewById(R.id.tab_view_container));
        assertNotNull(list);
        String first = name(rooms().get(0));
        try {
            // On a timeout the error is rethrown with the texts visible in the tab, so the failure
            // shows what was on screen.
            AppStarter.waitFor(() -> Lists.names(list).contains(first));
        } catch (AssertionError e) {
            throw new AssertionError("rooms tab shows " + AppStarter.visibleTexts(main.get().findViewById(R.id.tab_view_container)), e);
        }
        Lists.settled(list);
        return list;
    }

    private Dialog addRoomDialog(RecyclerView list) {
        // The add-room entry is an item in the list itself, found by its text. The dialog it opens
        // must carry the same text as its title.
        Lists.item(list, main.get().getString(R.string.add_room)).performClick();
        Dialog dialog = AppStarter.shownDialog();
        assertEquals(main.get().getString(R.string.add_room), AppStarter.title(dialog).toString());
        return dialog;
    }

    private void tapMenu(int id) {
        View item = main.get().findViewById(id);
        assertTrue("menu item enabled", item.isEnabled());
        item.performClick();
        AppStarter.pass(300);
    }

    @Test
    public void roomAddedFromTheTabIsInTheCloud() {
        RecyclerView list = roomsTab();
        Dialog dialog = addRoomDialog(list);
        ((EditText) dialog.findViewById(R.id.edit_device_name)).setText("Study");
        AppStarter.agree(dialog);
        // The new room has to appear both in the cloud and in the list. Checking only one would
        // miss a UI that saves without refreshing, or refreshes without saving.
        AppStarter.waitFor(() -> cloud().roomByName("Study") != null);
        AppStarter.waitFor(() -> Lists.names(list).contains("Study"));
    }

    @Test
    public void aRoomNameInUseIsRefused() {
        RecyclerView list = roomsTab();
        Dialog dialog = addRoomDialog(list);
        EditText edit = dialog.findViewById(R.id.edit_device_name);
        View tip = dialog.findViewById(R.id.error_tip);
        View add = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button starts disabled for the empty name. An existing room's name keeps it
        // disabled and shows error_tip. A new name enables it and makes the tip INVISIBLE rather
        // than GONE.
        assertFalse("an empty name can't be added", add.isEnabled());
        edit.setText(name(rooms().get(0)));
        assertFalse(add.isEnabled());
        assertEquals(View.VISIBLE, tip.getVisibility());
        edit.setText("Study");
        assertTrue(add.isEnabled());
        assertEquals(View.INVISIBLE, tip.getVisibility());
    }

    @Test
    public void roomRenamedFromMultiSelectIsRenamedInTheCloud() {
        RecyclerView list = roomsTab();
        JsonObject room = rooms().get(0);
        // The long press enters multi-select with this room selected. tapMenu then asserts that
        // the rename item is enabled before clicking it.
        Lists.longPress(list, Lists.item(list, name(room)));
        tapMenu(R.id.menu_rename_device);
        Dialog dialog = AppStarter.shownDialog();
        EditText edit = dialog.findViewById(R.id.edit_device_name);
        assertEquals(name(room), edit.getText().toString());
        edit.setText("Lounge");
        AppStarter.agree(dialog);
        // This reads the same JsonObject fetched before the rename, so it passes only if the
        // server changes that object in place.
        AppStarter.waitFor(() -> "Lounge".equals(name(room)));
        AppStarter.waitFor(() -> Lists.names(list).contains("Lounge"));
    }

    @Test
    public void roomDeletedFromMultiSelectIsGoneFromTheCloud() {
        RecyclerView list = roomsTab();
        JsonObject room = rooms().get(1);
        // The id is read before deleting, so afterwards the room can be looked up by id and found
        // gone.
        long id = room.get("roomId").getAsLong();
        Lists.longPress(list, Lists.item(list, name(room)));
        tapMenu(R.id.menu_delete_device);
        AppStarter.agree(AppStarter.shownDialog());
        AppStarter.waitFor(() -> cloud().room(id) == null);
        AppStarter.waitFor(() -> !Lists.names(list).contains(name(room)));
    }

    @Test
    public void dragReordersTheRoomsInTheCloud() {
        RecyclerView list = roomsTab();
        List<JsonObject> before = rooms();
        // Drags the first room onto the second. The wait compares object identity, so it ends once
        // a different room heads the order; for rooms A and B, the order must then read B, A.
        Lists.drag(list, Lists.item(list, name(before.get(0))), Lists.item(list, name(before.get(1))));
        AppStarter.waitFor(() -> rooms().get(0) != before.get(0));
        assertEquals(name(before.get(1)), name(rooms().get(0)));
        assertEquals(name(before.get(0)), name(rooms().get(1)));
    }

    @Test
    public void aRoomsScreenShowsItsDevicesAndRenamesTheRoom() {
        RecyclerView list = roomsTab();
        JsonObject room = rooms().get(0);
        // The click goes to the item's inner container, not to the item's root view, to open the
        // room's screen.
        Lists.item(list, name(room)).findViewById(R.id.item_container).performClick();
        ActivityController<DevicesInRoomActivity> screen = Lists.opened(main.get(), DevicesInRoomActivity.class);
        RecyclerView devices = screen.get().findViewById(R.id.recycleView);
        // The room's own orders list gives its first device. The screen must list that device, and
        // its action bar title must be the room's name.
        String first = CloudState.str(cloud().device(CloudState.csv(room, "orders").get(0)), "deviceName");
        AppStarter.waitFor(() -> Lists.names(devices).contains(first));
        assertEquals(name(room), screen.get().getSupportActionBar().getTitle().toString());

        // clickMenuItem returns whether the menu item was handled, so a missing rename item fails
        // here.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.menu_rename_room));
        // Waits for a dialog that has the name field, not just any dialog.
        AppStarter.waitFor(() -> AppStarter.shownDialog() != null
                && AppStarter.shownDialog().findViewById(R.id.edit_device_name) != null);
        Dialog dialog = AppStarter.shownDialog();
        ((EditText) dialog.findViewById(R.id.edit_device_name)).setText("Lounge");
        AppStarter.agree(dialog);
        AppStarter.waitFor(() -> "Lounge".equals(name(room)));
        AppStarter.waitFor(() -> "Lounge".equals(screen.get().getSupportActionBar().getTitle().toString()));
        // Destroyed here because tearDown closes only main.
        screen.pause().stop().destroy();
    }

    @Test
    public void devicesPickedIntoANewRoomAreMovedInTheCloud() {
        // A device not in any room yet: the default room holds it.
        JsonObject device = cloud().device(CloudState.csv(cloud().root, "deviceOrder").get(0));
        // Placed in the default room before signing in, so at the start the device belongs to no
        // user room.
        cloud().placeDevice(device, cloud().defaultRoom(), "test");
        String deviceName = CloudState.str(device, "deviceName");

        RecyclerView list = roomsTab();
        Dialog dialog = addRoomDialog(list);
        ((EditText) dialog.findViewById(R.id.edit_device_name)).setText("Study");
        AppStarter.agree(dialog);
        // After the room is added the app starts another activity. Waiting for both the room and a
        // started activity lets Lists.opened below pick up PickDevicesActivity.
        AppStarter.waitFor(() -> cloud().roomByName("Study") != null
                && shadowOf(main.get()).peekNextStartedActivity() != null);
        long studyId = cloud().roomByName("Study").get("roomId").getAsLong();

        ActivityController<PickDevicesActivity> pick = Lists.opened(main.get(), PickDevicesActivity.class);
        RecyclerView devices = pick.get().findViewById(R.id.recycleView);
        AppStarter.waitFor(() -> Lists.names(devices).contains(deviceName));
        Lists.item(devices, deviceName).performClick();
        assertTrue(shadowOf(pick.get()).clickMenuItem(R.id.menu_done));
        // Hands the pick screen's result back to main. The wait then sees roomId change on the
        // same device object, and the Study room's orders must list the device's id.
        Lists.returnResult(main.get(), pick);
        AppStarter.waitFor(() -> device.get("roomId").getAsLong() == studyId);
        assertTrue(CloudState.csv(cloud().roomByName("Study"), "orders").contains(CloudState.str(device, "deviceId")));
    }
}
