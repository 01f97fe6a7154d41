/*
 * Drives the device tab of a signed-in MainActivity and checks both the card list and the cloud's
 * record after each multi-select action. The static helpers read CloudServer.state() directly:
 * name gives a device's deviceName, and deviceOrder splits the root's deviceOrder field into ids.
 * signedIn waits until the first device in that order appears in the RecyclerView. Tests then
 * long-press a card to enter multi-select and tap a menu item through tapMenu. They confirm a
 * dialog or pick a room, then poll the cloud with AppStarter.waitFor until the change appears.
 * tearDown stops the server and ends the process inside finally, so both still run if destroying
 * the main screen throws.
 */
package com.meizu.smarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.recyclerview.widget.RecyclerView;

import cloud.CloudServer;
import cloud.CloudState;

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

/** The device tab after signing in: its cards, and multi-select delete, move, rename, reorder and merge. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    /**
     * Set by signedIn; tearDown destroys it only if it was created and is still alive.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
    }

    @After
    public void tearDown() throws Exception {
        try {
            if (main != null && !main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        } finally {
            // In finally so the server is stopped and the process ended even when destroying the
            // activity throws.
            CloudServer.stop();
            AppStarter.endProcess();
        }
    }

    /**
     * Every call goes back to CloudServer.state(), so reads made after an action see whatever the
     * app has sent by then.
     */
    private static CloudState cloud() {
        return CloudServer.state();
    }

    private static String name(String deviceId) {
        return CloudState.str(cloud().device(deviceId), "deviceName");
    }

    private static List<String> deviceOrder() {
        // Device ids in the order the cloud keeps them; tests compare this list before and after a
        // change.
        return CloudState.csv(cloud().root, "deviceOrder");
    }

    /** Signs in and waits until the device tab shows the account's first device. */
    private RecyclerView signedIn() {
        main = AppStarter.signIn(compose);
        RecyclerView list = main.get().findViewById(R.id.recycleView);
        // The name is looked up before waiting, so the wait ends as soon as the card for the
        // cloud's first device is bound.
        String first = name(deviceOrder().get(0));
        AppStarter.waitFor(() -> Lists.names(list).contains(first));
        // The list is let settle before any card is looked up, so the views handed back are the
        // ones left on screen.
        Lists.settled(list);
        return list;
    }

    private void tapMenu(int id) {
        View item = main.get().findViewById(id);
        // performClick runs the click listener without checking isEnabled, so this assertion is
        // what proves the menu offers the action at all.
        assertTrue("menu item enabled", item.isEnabled());
        item.performClick();
        // Gives the click time to bring up its dialog or start its screen before the caller looks
        // for it.
        AppStarter.pass(300);
    }

    @Test
    public void devicesShownAsCardsInTheCloudsOrder() {
        RecyclerView list = signedIn();
        List<String> expected = new ArrayList<>();
        // Takes the first three ids in cloud order; subList throws if the account holds fewer than
        // three devices.
        for (String id : deviceOrder().subList(0, 3)) {
            expected.add(name(id));
        }
        List<String> shown = Lists.names(list);
        // retainAll keeps only the three expected names, in the order the cards show them, so
        // other cards do not matter while the order is still compared.
        shown.retainAll(expected);
        assertEquals(expected, shown);

        // The ceiling light's card: icon, name, room and state, and its switch, in one row.
        String lightId = deviceOrder().get(0);
        JsonObject light = cloud().device(lightId);
        // The live state, such as brightness and power, sits in the IoT record keyed by the
        // device's serial, not in the device record.
        JsonObject props = cloud().iot(CloudState.str(light, "serial")).getAsJsonObject("properties");
        View card = Lists.item(list, name(lightId));
        View icon = card.findViewById(R.id.icon);
        TextView status = card.findViewById(R.id.tv_status);
        CompoundButton sw = card.findViewById(R.id.switchWidget);
        assertEquals(CloudState.str(light, "roomName"), ((TextView) card.findViewById(R.id.room)).getText().toString());
        assertEquals(main.get().getString(R.string.device_brightness_is, CloudState.str(props, "brightness")),
                status.getText().toString());
        // The switch must be checked exactly when the cloud's powerState is "1".
        assertEquals("1".equals(CloudState.str(props, "powerState")), sw.isChecked());
        int[] i = box(icon);
        int[] t = box(status);
        int[] w = box(sw);
        int[] c = box(card);
        // i[2] > i[0] requires the icon to have width. Then each view's right edge must not pass
        // the next view's left edge: icon before status, and status before switch.
        assertTrue("icon, state, switch from left to right", i[2] > i[0] && i[2] <= t[0] && t[2] <= w[0]);
        // For example, a card spanning y 100 to 300 gives a middle of 200; both the icon and the
        // switch must reach above and below it.
        int middle = (c[1] + c[3]) / 2;
        assertTrue("in one row", i[1] < middle && i[3] > middle && w[1] < middle && w[3] > middle);
    }

    /** left, top, right, bottom on the screen */
    private static int[] box(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates plus size: a 48×48 view at (16, 40) gives {16, 40, 64, 88}.
        return new int[] {at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()};
    }

    @Test
    public void deleteFromMultiSelectRemovesTheDeviceInTheCloud() {
        RecyclerView list = signedIn();
        String id = deviceOrder().get(1);
        Lists.longPress(list, Lists.item(list, name(id)));
        tapMenu(R.id.menu_delete_device);
        AppStarter.agree(AppStarter.shownDialog());
        // The device record is gone once the cloud has handled the delete; only then is the order
        // checked for the id.
        AppStarter.waitFor(() -> cloud().device(id) == null);
        assertFalse(deviceOrder().contains(id));
    }

    @Test
    public void moveFromMultiSelectPutsTheDeviceInTheChosenRoom() {
        RecyclerView list = signedIn();
        String id = deviceOrder().get(0);
        long from = cloud().device(id).get("roomId").getAsLong();
        JsonObject to = null;
        // Keeps the last room in the array that is neither the device's current room nor flagged
        // def "1"; if none qualifies, to stays null and the next assertion fails.
        for (com.google.gson.JsonElement e : cloud().arr("rooms")) {
            JsonObject room = e.getAsJsonObject();
            if (room.get("roomId").getAsLong() != from && !"1".equals(CloudState.str(room, "def"))) {
                to = room;
            }
        }
        assertNotNull(to);
        String toName = CloudState.str(to, "name");
        long toId = to.get("roomId").getAsLong();

        Lists.longPress(list, Lists.item(list, name(id)));
        tapMenu(R.id.menu_move_device);
        ActivityController<SelectRoomActivity> select = Lists.opened(main.get(), SelectRoomActivity.class);
        RecyclerView rooms = select.get().findViewById(R.id.recycleView);
        AppStarter.waitFor(() -> Lists.names(rooms).contains(toName));
        View confirm = select.get().findViewById(R.id.confirm_btn);
        // The room picker starts with the device's own room selected, so confirming is blocked
        // until another room is tapped.
        assertFalse("the device's own room is chosen first", confirm.isEnabled());
        Lists.tap(rooms, Lists.item(rooms, toName));
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Hands the picker's result back to the main screen, which is what sends the move to the
        // cloud.
        Lists.returnResult(main.get(), select);
        AppStarter.waitFor(() -> cloud().device(id).get("roomId").getAsLong() == toId);
        assertTrue(CloudState.csv(to, "orders").contains(id));
    }

    @Test
    public void renameFromMultiSelectRenamesTheDeviceInTheCloud() {
        RecyclerView list = signedIn();
        String id = deviceOrder().get(0);
        Lists.longPress(list, Lists.item(list, name(id)));
        // A tap on a second card adds it to the selection, and rename must then be disabled; the
        // next tap removes it again, leaving one device selected.
        Lists.item(list, name(deviceOrder().get(1))).performClick();
        assertFalse("rename takes one device", main.get().findViewById(R.id.menu_rename_device).isEnabled());
        Lists.item(list, name(deviceOrder().get(1))).performClick();
        tapMenu(R.id.menu_rename_device);
        Dialog dialog = AppStarter.shownDialog();
        EditText edit = dialog.findViewById(R.id.edit_device_name);
        // The rename dialog opens filled with the device's current cloud name.
        assertEquals(name(id), edit.getText().toString());
        edit.setText("Reading lamp");
        AppStarter.agree(dialog);
        // The cloud is checked first and then the card, so both the request and the list's refresh
        // are covered.
        AppStarter.waitFor(() -> "Reading lamp".equals(name(id)));
        AppStarter.waitFor(() -> Lists.names(list).contains("Reading lamp"));
    }

    @Test
    public void dragReordersTheDevicesInTheCloud() {
        RecyclerView list = signedIn();
        List<String> before = deviceOrder();
        String moved = before.get(0);
        // The first card is dragged onto the third card's place.
        Lists.drag(list, Lists.item(list, name(moved)), Lists.item(list, name(before.get(2))));
        // Waits for any change in the cloud order; the moved id must then no longer be first, and
        // the first three ids must match the cards' order.
        AppStarter.waitFor(() -> !deviceOrder().equals(before));
        List<String> after = deviceOrder();
        assertTrue(after.indexOf(moved) > 0);
        List<String> shown = new ArrayList<>();
        for (String id : after.subList(0, 3)) {
            shown.add(name(id));
        }
        List<String> cards = Lists.names(list);
        cards.retainAll(shown);
        assertEquals(shown, cards);
    }

    @Test
    public void twoLightGroupsMergeInTheCloud() {
        // Adds the second light group before sign-in, so it arrives with the account's devices.
        PairedEarlier.secondLightGroup();
        RecyclerView list = signedIn();
        AppStarter.waitFor(() -> Lists.names(list).contains("Group two"));
        Lists.longPress(list, Lists.item(list, name("1004")));
        // With only one group selected, merge stays disabled.
        assertFalse(main.get().findViewById(R.id.menu_merge_mesh_device).isEnabled());
        Lists.item(list, "Group two").performClick();
        CheckBox checked = Lists.item(list, "Group two").findViewById(android.R.id.checkbox);
        assertTrue(checked.isChecked());
        tapMenu(R.id.menu_merge_mesh_device);
        Dialog confirm = AppStarter.shownDialog();
        assertEquals(main.get().getString(R.string.merge_confirm_title), AppStarter.title(confirm).toString());
        AppStarter.agree(confirm);

        // Merged in the cloud: the second group's lights are in the first, the second group gone;
        // the merged group then goes to its configuration page.
        Pages.waitWhileTimePasses(() -> cloud().iot("mesh_group_104") == null);
        assertEquals(4, cloud().iot("mesh_group_1").getAsJsonArray("devices").size());
        Intent config = SettingScreen.started();
        // The intent started after the merge must open ConfigDeviceActivity.
        assertEquals(ConfigDeviceActivity.class.getName(), config.getComponent().getClassName());
    }
}
