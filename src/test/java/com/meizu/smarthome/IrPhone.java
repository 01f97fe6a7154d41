package com.meizu.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import cloud.CloudServer;
import cloud.CloudState;

import com.google.gson.JsonObject;
import com.meizu.smarthome.manager.AccountStore;
import com.tiqiaa.irdnasdk.IrDnaSdkHelper;
import com.tiqiaa.remote.IrCodeLibrary;
import com.tiqiaa.remote.entity.Infrared;
import com.tiqiaa.remote.entity.Key;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's side of the IR remote tests: a phone with the IR emitter stand-in (stubs/host/phone/IrEmitter,
 * registered by the test's @Config) and a Flyme account, the app signed in through it, the IR tab
 * open; the activities the app starts are started as the system would; views are found by their text.
 */
final class IrPhone {
    private IrPhone() {
    }

    /**
     * A phone with the Flyme account of the cloud stand-in's demo account: the launcher start, consent,
     * the app signs in through it (FlymeAccountManager), the IR tab (IrdnaManager.supportMzIr) selected.
     */
    static ActivityController<MainActivity> startSignedIn() {
        AppStarter.addFlymeAccount("demo", CloudState.str(CloudServer.state().arr("accounts").get(0).getAsJsonObject(), "authCode"));
        ActivityController<MainActivity> main = AppStarter.startAndAgree();
        AppStarter.waitFor(() -> AccountStore.INSTANCE.getAccessToken() != null);
        settle();
        main.get().findViewById(R.id.tab_ir).performClick();
        settle();
        return main;
    }

    /** A remote of the phone's emitter the account registered before: the cloud stand-in holds it. */
    static void cloudHoldsPhoneRemote(String deviceId, String irCodeId, int type, String name) {
        CloudState st = CloudServer.state();
        String serial = "rmt_id_" + irCodeId + "_" + irCodeId + "_00000000";
        JsonObject d = new JsonObject();
        d.addProperty("deviceId", deviceId);
        d.addProperty("serial", serial);
        d.addProperty("iotName", "M2W1_RM");
        d.addProperty("deviceName", name);
        d.addProperty("type", String.valueOf(type));
        d.addProperty("model", IrCodeLibrary.get().getRemote(irCodeId).getModel());
        d.addProperty("physicalModel", "irRemote");
        d.addProperty("productId", "1");
        d.addProperty("group", false);
        d.addProperty("irRemote", true);
        st.arr("devices").add(d);
        st.root.addProperty("deviceOrder", st.root.get("deviceOrder").getAsString() + "," + deviceId);
        st.placeDevice(d, st.defaultRoom(), "earlier");
        st.newIot(serial);
    }

    /** The device the cloud stand-in holds under that name, or null. */
    static JsonObject cloudDevice(String name) {
        synchronized (CloudServer.state()) {
            return CloudState.find(CloudServer.state().arr("devices"), "deviceName", name);
        }
    }

    /** The pattern the code data gives the remote's key of that type, as the emitter sends it. */
    static int[] codeOf(String irCodeId, int keyType) {
        for (Key key : IrCodeLibrary.get().getRemote(irCodeId).getKeys()) {
            if (key.getType() == keyType) {
                Infrared frame = key.getInfrareds().get(0);
                return IrDnaSdkHelper.getIrCode(frame.getFreq(), frame.getData());
            }
        }
        throw new AssertionError("remote " + irCodeId + " has no key " + keyType);
    }

    /** The alert on top of the shown dialogs (a progress dialog may have come and gone after it). */
    static android.app.Dialog shownAlert() {
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i) instanceof android.app.AlertDialog) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Lets the main looper and the app's workers run for a while. */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            AppStarter.pass(100);
            sleep();
        }
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the activity the app asked for last, as the system would, and returns it (null when it
     * asked for none). Earlier requests of the same step are passed over.
     */
    static Activity follow() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = next;
        }
        if (last == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(last.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, last).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The remote names of a remote list's rows, top to bottom. */
    static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_remote_name);
            if (name != null) {
                names.add(String.valueOf(name.getText()));
            }
        }
        return names;
    }

    /** A finger held on a row until it is picked up, then lifted. */
    static void longPress(RecyclerView list, int row) {
        drag(list, row, row);
    }

    /** A finger held on a row until it is picked up, moved onto another row's place and lifted. */
    static void drag(RecyclerView list, int from, int to) {
        View source = list.findViewHolderForAdapterPosition(from).itemView;
        View target = list.findViewHolderForAdapterPosition(to).itemView;
        float x = source.getX() + source.getWidth() / 2f;
        float y = source.getY() + source.getHeight() / 2f;
        // a little past the other row's middle, as ItemTouchHelper swaps once the row is passed
        float endY = target.getY() + target.getHeight() / 2f + Integer.signum(to - from) * target.getHeight() / 4f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        AppStarter.pass(ViewConfiguration.getLongPressTimeout() + 100);
        for (int step = 1; step <= 10; step++) {
            float stepY = y + (endY - y) * step / 10;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, stepY, 0));
            AppStarter.pass(50);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, endY, 0));
        settle();
    }

    /** Taps the shown view with that text, or the row it is in, as a finger would. */
    static void tap(Activity activity, String text) {
        tap(AppStarter.screen(activity), text);
    }

    static void tap(android.app.Dialog dialog, String text) {
        tap(dialog.getWindow().getDecorView(), text);
    }

    static void tap(View screen, String text) {
        View view = find(screen, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + AppStarter.visibleTexts(screen));
        }
        // up to the row: a view that takes taps, or a list's item (which the list hands the tap)
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AbsListView) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AbsListView && !view.hasOnClickListeners()) {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
