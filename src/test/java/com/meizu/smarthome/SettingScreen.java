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

import androidx.test.core.app.ApplicationProvider;

import cloud.CloudServer;

import com.google.gson.JsonObject;
import com.meizu.smarthome.device.DeviceModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A device's settings screen as a control screen's settings button opens it (BaseControlActivity:
 * the device's id, iot name and the model its cloud entry names), and its rows tapped as a finger
 * taps them.
 */
final class SettingScreen {
    final ActivityController<DeviceSettingActivity> controller;
    final DeviceSettingActivity activity;

    private SettingScreen(ActivityController<DeviceSettingActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static SettingScreen open(ActivityController<MainActivity> main, String deviceId) {
        JsonObject device = CloudServer.state().device(deviceId);
        DeviceModel model = device.get("irRemote").getAsBoolean() ? DeviceModel.IR_REMOTE
                : DeviceModel.parse(device.get("model").getAsString());
        Intent intent = DeviceSettingActivity.makeIntent(main.get(), deviceId, device.get("iotName").getAsString(), model);
        SettingScreen screen = new SettingScreen(Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup());
        String name = device.get("deviceName").getAsString();
        AppStarter.waitFor(() -> AppStarter.visibleTexts(AppStarter.screen(screen.activity)).contains(name));
        AppStarter.pass(1000);
        return screen;
    }

    PreferenceFragment page() {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.root);
    }

    Preference row(String key) {
        return page().findPreference(key);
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
    }
}
