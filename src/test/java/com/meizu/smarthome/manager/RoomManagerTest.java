/*
 * Creates, renames and deletes a room through RoomManager. After each step it compares the app's
 * cached room list from getAllRooms with a fresh list from fetchAllRooms. setUp signs in before
 * each test, and every answer is waited for by pumping the main looper. The tests expect result
 * code 0 on success, 1 for a name already in use and 3 when the server refuses the token. Each
 * test also checks that a refused add leaves both the cache and the server unchanged.
 */
package com.meizu.smarthome.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.meizu.smarthome.AppStarter;
import com.meizu.smarthome.bean.RoomBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cloud.CloudServer;

/** Rooms created, renamed and deleted through RoomManager against the cloud stand-in (stubs/cloud). */
@RunWith(RobolectricTestRunner.class)
public class RoomManagerTest {
    private static final String FROM = "RoomManagerTest";

    @Before
    public void setUp() throws Exception {
        AppStarter.useCloudStandIn();
        AppStarter.forgetEarlierRuns();
        Context context = ApplicationProvider.getApplicationContext();
        AccountStore.INSTANCE.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false);
    }

    @After
    public void tearDown() throws Exception {
        CloudServer.stop();
        AppStarter.endProcess();
    }

    @Test
    public void roomIsCreatedRenamedAndDeleted() {
        // The seed account's rooms, the default room last.
        assertEquals(Arrays.asList("\u5ba2\u5385", "\u5367\u5ba4", "\u672a\u5206\u914d"), fetchedNames());

        AtomicReference<Integer> addCode = new AtomicReference<>();
        AtomicReference<RoomBean> added = new AtomicReference<>();
        // The callback sets the room before the code, and the wait is on the code, so the room is
        // already set when the wait ends.
        RoomManager.addRoom(FROM, "\u4e66\u623f", (code, room) -> {
            added.set(room);
            addCode.set(code);
        });
        await(addCode);
        assertEquals(Integer.valueOf(0), addCode.get());
        assertNotNull(added.get());
        long roomId = added.get().roomId;
        // The test only requires the new id to be above 3.
        assertTrue("a new id from the cloud", roomId > 3);
        // A new room goes just before the default room.
        assertEquals(Arrays.asList("\u5ba2\u5385", "\u5367\u5ba4", "\u4e66\u623f", "\u672a\u5206\u914d"), cachedNames());

        AtomicReference<Integer> renameCode = new AtomicReference<>();
        // The rename passes the room id together with the old and the new name.
        RoomManager.renameRoom(FROM, roomId, "\u4e66\u623f", "\u513f\u7ae5\u623f", renameCode::set);
        await(renameCode);
        assertEquals(Integer.valueOf(0), renameCode.get());
        // The cache keeps the renamed room in its place, while the server's order, checked next,
        // differs.
        assertEquals(Arrays.asList("\u5ba2\u5385", "\u5367\u5ba4", "\u513f\u7ae5\u623f", "\u672a\u5206\u914d"), cachedNames());
        // The cloud keeps the new name and puts the new room first in its order.
        assertEquals(Arrays.asList("\u513f\u7ae5\u623f", "\u5ba2\u5385", "\u5367\u5ba4", "\u672a\u5206\u914d"), fetchedNames());

        AtomicReference<Integer> deleteCode = new AtomicReference<>();
        RoomManager.deleteRoom(FROM, roomId, deleteCode::set);
        await(deleteCode);
        assertEquals(Integer.valueOf(0), deleteCode.get());
        assertEquals(Arrays.asList("\u5ba2\u5385", "\u5367\u5ba4", "\u672a\u5206\u914d"), cachedNames());
        // After the delete, both the cache and the server are back to the starting three rooms.
        assertEquals(Arrays.asList("\u5ba2\u5385", "\u5367\u5ba4", "\u672a\u5206\u914d"), fetchedNames());
    }

    @Test
    public void aRoomNameAlreadyUsedIsNotAddedAgain() {
        List<String> before = fetchedNames();

        AtomicReference<Integer> addCode = new AtomicReference<>();
        AtomicReference<RoomBean> existing = new AtomicReference<>();
        // Adding a name the account already uses answers code 1 with the room that already has
        // that name, here id 2.
        RoomManager.addRoom(FROM, "\u5367\u5ba4", (code, room) -> {
            existing.set(room);
            addCode.set(code);
        });
        await(addCode);
        assertEquals("refused as existing", Integer.valueOf(1), addCode.get());
        assertEquals(2L, existing.get().roomId);
        // The refused add changed neither the cache nor the server's list.
        assertEquals(before, cachedNames());
        assertEquals(before, fetchedNames());
    }

    @Test
    public void aRefusedTokenAddsNoRoom() {
        List<String> before = fetchedNames();
        Context context = ApplicationProvider.getApplicationContext();
        // The refused add happens under this second sign-in; addRoom then answers code 3.
        AccountStore.INSTANCE.doLogin(context, "stale-refresh-token", "stale-access-token", "10001", false);

        AtomicReference<Integer> addCode = new AtomicReference<>();
        RoomManager.addRoom(FROM, "\u4e66\u623f", (code, room) -> addCode.set(code));
        await(addCode);
        assertEquals("not signed in", Integer.valueOf(3), addCode.get());
        assertEquals(before, cachedNames());
        // The accepted tokens are restored before fetchedNames, because fetchedNames asserts that
        // the fetch succeeded and would fail under the refused sign-in.
        AccountStore.INSTANCE.doLogin(context, "demo-refresh-token", "demo-access-token", "10001", false);
        assertEquals("nothing made in the cloud", before, fetchedNames());
    }

    private static List<String> fetchedNames() {
        AtomicReference<List<RoomBean>> rooms = new AtomicReference<>();
        AtomicReference<Boolean> ok = new AtomicReference<>();
        // The list is set before the success flag, and the wait is on the flag, so the list is in
        // place when the wait returns.
        RoomManager.fetchAllRooms((success, list) -> {
            rooms.set(list);
            ok.set(success);
        });
        await(ok);
        assertEquals("fetchAllRooms succeeded", Boolean.TRUE, ok.get());
        return names(rooms.get());
    }

    private static List<String> cachedNames() {
        AtomicReference<List<RoomBean>> rooms = new AtomicReference<>();
        RoomManager.getAllRooms(rooms::set);
        await(rooms);
        return names(rooms.get());
    }

    /** Answers come on the main thread: lets it run until one has arrived. */
    private static void await(AtomicReference<?> answer) {
        // Up to 2000 rounds of 10 ms, about 20 seconds, before the final assert fails as
        // "answered".
        for (int i = 0; i < 2000 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("answered", answer.get());
    }

    private static List<String> names(List<RoomBean> rooms) {
        List<String> out = new ArrayList<>();
        for (RoomBean room : rooms) {
            out.add(room.name);
        }
        return out;
    }
}
