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

    /** Scrolls the row with this title into view and taps it. */
    void tap(String title) {
        ListView list = page().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.contentEquals(String.valueOf(((Preference) item).getTitle()))) {
                list.setSelection(i);
                break;
            }
        }
        AppStarter.pass(200);
        AppStarter.tap(AppStarter.viewWithText(AppStarter.screen(activity), title));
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

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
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

    /** The intent of the activity the app last asked to start. */
    static Intent started() {
        Application app = ApplicationProvider.getApplicationContext();
        AppStarter.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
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
