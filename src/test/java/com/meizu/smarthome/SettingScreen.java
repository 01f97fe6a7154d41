package com.meizu.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import java.util.function.Predicate;

import androidx.recyclerview.widget.RecyclerView;

import androidx.test.core.app.ApplicationProvider;

import cloud.CloudServer;

import com.meizu.smarthome.device.DeviceModel;


import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A device's settings screen as a person opens it, and its rows tapped as a finger taps them.
 */
final class SettingScreen {
    final ActivityController<DeviceSettingActivity> controller;
    final DeviceSettingActivity activity;

    private SettingScreen(ActivityController<DeviceSettingActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * From the signed-in device tab: the device's card tapped, its control screen opened, and there
     * the settings button of the action bar; the settings screen the app asks for opened.
     */
    static SettingScreen open(ActivityController<MainActivity> main, String deviceId) {
        String name = CloudServer.state().device(deviceId).get("deviceName").getAsString();
        RecyclerView list = main.get().findViewById(R.id.recycleView);
        AppStarter.waitFor(() -> list.getChildCount() > 1);
        Lists.settled(list);
        View card = null;
        for (int i = 0; card == null && i < 40; i++) {
            AppStarter.pass(100);
            card = find(list, name);
            if (card == null) {
                list.scrollBy(0, list.getHeight() / 3);
            }
        }
        if (card == null) {
            throw new AssertionError("no card " + name);
        }
        list.scrollBy(0, card.getTop() - list.getHeight() / 3);
        AppStarter.pass(300);
        card = find(list, name);
        clearStarted();
        Lists.tap(list, card);
        ActivityController<? extends Activity> control = null;
        Intent settings;
        if (CloudServer.state().device(deviceId).get("irRemote").getAsBoolean()) {
            // A phone without an IR emitter shows the remote's card as unusable (the IR part's);
            // its settings open as its control screen opens them.
            clearStarted();
            settings = DeviceSettingActivity.makeIntent(main.get(), deviceId, "M2W1_RM", DeviceModel.IR_REMOTE);
            main.pause();
            main.stop();
        } else {
            Intent intent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
            main.pause();
            control = Robolectric.buildActivity(activityClass(intent), intent).setup();
            main.stop();
            Activity shown = control.get();
            AppStarter.waitFor(() -> AppStarter.visibleTexts(AppStarter.screen(shown)).contains(name));
            AppStarter.pass(500);
            shadowOf(shown).clickMenuItem(R.id.menu_settings);
            settings = started();
            control.pause();
        }
        SettingScreen screen = new SettingScreen(Robolectric.buildActivity(DeviceSettingActivity.class, settings).setup());
        screen.mControl = control;
        screen.mMain = main;
        AppStarter.waitFor(() -> AppStarter.visibleTexts(AppStarter.screen(screen.activity)).contains(name));
        AppStarter.pass(1000);
        // The screen asks for the device's firmware as it opens, and redraws its rows with the
        // answer (a list whose rows change under a finger drops the tap): that is waited out.
        Preference firmware = screen.row("device_firmware_update");
        String checking = screen.activity.getString(R.string.checking_update);
        for (int i = 0; i < 50 && firmware != null && checking.contentEquals(String.valueOf(firmware.getSummary())); i++) {
            AppStarter.pass(100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        AppStarter.pass(300);
        return screen;
    }

    private ActivityController<? extends Activity> mControl;
    private ActivityController<MainActivity> mMain;

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static View find(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppStarter.visibleTexts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    PreferenceFragment page() {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.root);
    }

    Preference row(String key) {
        return page().findPreference(key);
    }

    /** The shown row with this title. */
    Preference rowTitled(int title) {
        ListView list = page().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && activity.getString(title).contentEquals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        throw new AssertionError("no row " + activity.getString(title));
    }

    /**
     * Scrolls the row with this title into view and taps it: what the finger's tap does once the
     * list takes it (the row's own click listener, else the list's item click). A raw touch is
     * not used: the screen redraws its rows whenever the device's state comes in, and a list whose
     * rows changed under the finger drops the tap.
     */
    void tap(String title) {
        ListView list = page().getView().findViewById(android.R.id.list);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.contentEquals(String.valueOf(((Preference) item).getTitle()))) {
                position = i;
                break;
            }
        }
        if (position < 0) {
            throw new AssertionError("no row " + title + " among " + AppStarter.visibleTexts(list));
        }
        list.setSelection(position);
        AppStarter.pass(200);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (!row.isEnabled() || !((Preference) list.getAdapter().getItem(position)).isEnabled()) {
            throw new AssertionError("row " + title + " is disabled");
        }
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
        }
        AppStarter.pass(500);
    }

    void tap(int title) {
        tap(activity.getString(title));
    }

    /** The activity the screen last asked to start, opened as the system would. */
    <T extends Activity> ActivityController<T> opened(Class<T> page) {
        mLastStarted = shadowOf((Application) ApplicationProvider.getApplicationContext()).peekNextStartedActivity();
        return AppStarter.openStarted(page);
    }

    private Intent mLastStarted;

    /**
     * A page this screen started for a result has finished: the system hands its result back to
     * the screen, which comes back on top.
     */
    void resultOf(ActivityController<? extends Activity> page) {
        Activity done = page.get();
        shadowOf(activity).receiveResult(mLastStarted, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        page.pause().stop().destroy();
        AppStarter.pass(500);
    }

    /** The shown dialog that shows this text (the screens under the page may show their own). */
    static Dialog dialog(String text) {
        return shown(dialog -> AppStarter.visibleTexts(dialog.getWindow().getDecorView()).contains(text));
    }

    /** The shown dialog that holds a view with this id. */
    static Dialog dialog(int viewId) {
        return shown(dialog -> dialog.findViewById(viewId) != null);
    }

    /** Whether a shown dialog holds a view with this id. */
    static boolean shows(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return true;
            }
        }
        return false;
    }

    private static Dialog shown(Predicate<Dialog> which) {
        Dialog[] found = new Dialog[1];
        AppStarter.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && which.test(dialog)) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses a dialog's button (android:id/button1 positive, button2 negative). */
    static void press(Dialog dialog, int button) {
        View view = dialog.findViewById(button);
        if (view == null) {
            throw new AssertionError("dialog has no button " + button);
        }
        view.performClick();
        AppStarter.pass(200);
    }

    /** The intent of the activity the app last asked to start (some start it from a timer). */
    static Intent started() {
        Application app = ApplicationProvider.getApplicationContext();
        Pages.waitWhileTimePasses(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    static void clearStarted() {
        shadowOf((Application) ApplicationProvider.getApplicationContext()).clearNextStartedActivities();
    }

    void close() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (mControl != null && !mControl.get().isDestroyed()) {
            mControl.stop().destroy();
        }
        if (mMain != null && !mMain.get().isDestroyed()) {
            mMain.restart().resume();
            AppStarter.pass(500);
        }
    }
}
