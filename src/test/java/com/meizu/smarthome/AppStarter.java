package com.meizu.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.test.SemanticsMatcher;
import androidx.compose.ui.test.SemanticsNodeInteractionCollection;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import cloud.CloudServer;

import com.tiqiaa.database.DataBaseManager;

import com.meizu.smarthome.compose.ComposeActivity;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.loader.FAQLoader;
import com.meizu.smarthome.loader.UserCloudConfigLoader;
import com.meizu.smarthome.net.NetApiManager;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.SharedUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static androidx.compose.ui.test.ActionsKt.performClick;
import static androidx.compose.ui.test.FiltersKt.hasClickAction;
import static androidx.compose.ui.test.FiltersKt.hasContentDescription;
import static androidx.compose.ui.test.FiltersKt.hasSetTextAction;
import static androidx.compose.ui.test.FiltersKt.hasText;
import static androidx.compose.ui.test.TextActionsKt.performTextInput;

/**
 * The host's part of a start, shared by StartApp and StartTest: points the app's cloud base URLs at
 * a local address, starts MainActivity from the launcher intent of the package, lets time pass on
 * the main looper, and answers dialogs through their buttons as a person would.
 */
public final class AppStarter {
    private AppStarter() {
    }

    /** Starts the cloud stand-in (stubs/cloud) on a free local port and points the app at it. */
    public static void useCloudStandIn() throws IOException {
        CloudServer.start(0);
        pointAtCloudStandIn();
    }

    /** Points the app's settings at the running stand-in (again, after useClosedLocalPort or useClosedLocalPortForHome). */
    public static void pointAtCloudStandIn() {
        System.setProperty(NetApiManager.PROP_HOME_URL, CloudServer.homeUrl());
        System.setProperty(NetApiManager.PROP_IOT_URL, CloudServer.iotUrl());
        System.setProperty(NetApiManager.PROP_IR_CODE_URL, CloudServer.irCodeUrl());
    }

    /** Points smarthome.homeUrl / smarthome.iotUrl / smarthome.irCodeUrl at a local port that nothing listens on. */
    public static void useClosedLocalPort() throws IOException {
        int port = closedLocalPort();
        System.setProperty(NetApiManager.PROP_HOME_URL, "http://localhost:" + port + "/home/");
        System.setProperty(NetApiManager.PROP_IOT_URL, "http://localhost:" + port + "/iot/");
        System.setProperty(NetApiManager.PROP_IR_CODE_URL, "http://localhost:" + port + "/ircode/");
    }

    /** As useClosedLocalPort for smarthome.homeUrl alone: the smart-home server is out of reach, the IoT cloud answers. */
    public static void useClosedLocalPortForHome() throws IOException {
        System.setProperty(NetApiManager.PROP_HOME_URL, "http://localhost:" + closedLocalPort() + "/home/");
    }

    private static int closedLocalPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Robolectric keeps the app's static fields from one test to the next in the same JVM, so a
     * test that wants a first start clears what an earlier test stored (as a fresh install has none).
     */
    public static void forgetEarlierRuns() {
        KvUtil.clearAll();
        SharedUtil.getsPreferences().edit().clear().commit();
        try {
            // the Wi-Fi picker's store (remembered network keys) holds the earlier test's preferences
            Field sp = com.meizu.smarthome.iot.wifi.util.DefaultSharedPrefs.class.getDeclaredField("sp");
            sp.setAccessible(true);
            sp.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's end of a process, run after each start: Robolectric keeps one JVM for all tests, so
     * what the app sets for its process life is put back. SmartHomeApp puts its own Instrumentation
     * into ActivityThread (a real process never finishes it); Robolectric finishes the one it finds
     * there after each test, so its own goes back first. ActivityListener may be set up once per
     * process; the next start gets a fresh one, and SmartHomeApp's once-per-process start after
     * consent runs again, with the IR library not set up; the Bluetooth layer finds the next
     * test's adapter.
     */
    public static void endProcess() throws ReflectiveOperationException {
        Class<?> threadClass = Class.forName("android.app.ActivityThread");
        Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
        if (thread != null) {
            Field field = threadClass.getDeclaredField("mInstrumentation");
            field.setAccessible(true);
            field.set(thread, InstrumentationRegistry.getInstrumentation());
        }
        Constructor<ActivityListener> constructor = ActivityListener.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = ActivityListener.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
        // A new process opens on the default tab, not on the one the last run left selected, runs its
        // after-consent start-up work again, and its loaders have fetched nothing yet.
        Field defaultTab = MainActivity.class.getDeclaredField("DEFAULT_TAB");
        defaultTab.setAccessible(true);
        setStatic(MainActivity.class, "sTabSavedIndex", defaultTab.get(null));
        setStatic(SmartHomeApp.class, "sInitAfterCta", false);
        setStatic(DeviceConfigLoader.class, "sFetchDoTime", 0L);
        setStatic(UserCloudConfigLoader.class, "sFetchDoTime", 0L);
        setStatic(FAQLoader.class, "sHasReadData", false);
        setStatic(FAQLoader.class, "sData", new ArrayList<>());
        // The device and room caches are read from their files once per process.
        setStatic(com.meizu.smarthome.manager.DeviceManager.class, "sHasReadData", false);
        setStatic(com.meizu.smarthome.manager.DeviceManager.class, "sDevices", new ArrayList<>());
        setStatic(com.meizu.smarthome.manager.DeviceManager.class, "sDevicesCountFromCache", new java.util.concurrent.atomic.AtomicInteger());
        setStatic(com.meizu.smarthome.manager.RoomManager.class, "sHasReadData", false);
        setStatic(com.meizu.smarthome.manager.RoomManager.class, "sRooms", new ArrayList<>());
        // The IR library is set up once a process (IrdnaManager.initSdk) and keeps the remotes it
        // downloaded (DataBaseManager): the next process starts without them.
        setStatic(IrdnaManager.class, "sInit", false);
        setStatic(IrdnaManager.class, "sClient", null);
        setStatic(IrdnaManager.class, "sContext", null);
        setStatic(DataBaseManager.class, "sInstance", null);
        // The Bluetooth layer keeps the process's adapter, scanner and adapter-state listeners; each test's phone has its own.
        setStatic(com.meizu.smarthome.ble.BleSDK.class, "sContext", null);
        setStatic(com.meizu.smarthome.ble.BleSDK.class, "sScanner", null);
        setStatic(com.meizu.smarthome.ble.util.BluetoothUtil.class, "sInstance", null);
        setStatic(com.meizu.smarthome.ble.util.BluetoothUtil.class, "mManager", null);
        setStatic(com.meizu.smarthome.ble.util.BluetoothUtil.class, "mAdapter", null);
        com.meizu.smarthome.ble.util.BluetoothUtil.sListenerCache.clear();
        // FileProvider keeps the paths under the process's data dir; the next test's process has its own.
        Field sharePaths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        sharePaths.setAccessible(true);
        ((java.util.Map<?, ?>) sharePaths.get(null)).clear();
        // Robolectric creates the next test's app before that test can clear what this one stored.
        forgetEarlierRuns();
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The launcher intent of the package, as the home screen sends it. */
    static Intent launcherIntent() {
        Context context = ApplicationProvider.getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        return intent;
    }

    /**
     * Starts MainActivity from the launcher intent. Before that the host grants what an install
     * grants without asking: the normal (not dangerous) permissions the manifest asks for.
     */
    static ActivityController<MainActivity> start() {
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        goOnline();
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
    }

    /** The host is online: its active network reaches the internet (the stand-in or a closed port). */
    public static void goOnline() {
        ConnectivityManager cm = ApplicationProvider.getApplicationContext().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Lets the main looper's clock run on by the given time (timers, posted work). */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button of a shown alert dialog. */
    static void press(Dialog dialog, int which) {
        Button button = ((AlertDialog) dialog).getButton(which);
        if (button == null) {
            throw new IllegalStateException("dialog has no button " + which);
        }
        button.performClick();
        pass(100);
    }

    static void agree(Dialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void refuse(Dialog dialog) {
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    static CharSequence title(Dialog dialog) {
        TextView title = dialog.findViewById(android.R.id.title);
        if (title == null) {
            title = dialog.findViewById(dialog.getContext().getResources()
                    .getIdentifier("alertTitle", "id", "android"));
        }
        return title == null ? null : title.getText();
    }

    /** Texts of the shown views under root, in layout order. */
    static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The cloud stand-in's demo account (stubs/cloud/seed.json). */
    public static final String DEMO_PHONE = "13800000000";
    public static final String DEMO_PASSWORD = "demo1234";

    /** Runs the main looper while a worker thread answers, until done (60 s at most: a loaded machine). */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 6000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer");
    }

    /**
     * Launcher start on a phone-sized screen (the login page's parts don't fit Robolectric's default
     * one), hello screen waited out, consent agreed: the device tab, signed out.
     */
    public static ActivityController<MainActivity> startAndAgree() {
        RuntimeEnvironment.setQualifiers("w411dp-h891dp-xxhdpi");
        ActivityController<MainActivity> main = start();
        pass(2000);
        agree(shownDialog());
        return main;
    }

    /**
     * Taps the device tab's login entry and opens the page from the intent it sent (ComposeActivity,
     * LOGIN page), MainActivity going under it as on a phone.
     */
    public static ActivityController<ComposeActivity> openLoginPage(ActivityController<MainActivity> main) {
        return openLoginPage(main, () -> main.get().findViewById(R.id.login_click_area).performClick());
    }

    /** Taps a login entry and opens the page from the intent it sent, as openLoginPage(main) does. */
    public static ActivityController<ComposeActivity> openLoginPage(ActivityController<MainActivity> main, Runnable tapEntry) {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).clearNextStartedActivities();
        tapEntry.run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !ComposeActivity.class.getName().equals(intent.getComponent().getClassName())) {
            throw new IllegalStateException("the login entry opened no login page: " + intent);
        }
        main.pause();
        ActivityController<ComposeActivity> page = Robolectric.buildActivity(ComposeActivity.class, intent).setup();
        main.stop();
        return page;
    }

    /** A page above MainActivity has finished: MainActivity comes back on top and the page goes. */
    public static void backTo(ActivityController<MainActivity> main, ActivityController<? extends Activity> page) {
        page.pause();
        main.restart().resume();
        page.stop().destroy();
        pass(100);
    }

    /** The tappable icon drawn right above a label (the login page's option icons). */
    public static SemanticsMatcher iconAbove(ComposeTestRule compose, String label) {
        Rect text = compose.onNode(hasText(label, false, false), false).fetchSemanticsNode("no " + label).getBoundsInRoot();
        return hasClickAction().and(new SemanticsMatcher("icon above " + label, node -> {
            Rect icon = node.getBoundsInRoot();
            float center = (icon.getLeft() + icon.getRight()) / 2;
            return icon.getBottom() <= text.getTop() && center > text.getLeft() && center < text.getRight();
        }));
    }

    /**
     * Signs in from the launcher start as a person would: consent, the device tab's login entry, and
     * on the login page password mode, the demo account's phone and password, the terms agreed, login
     * tapped; waits for the cloud's answer and returns MainActivity, back on top and signed in.
     */
    public static ActivityController<MainActivity> signIn(ComposeTestRule compose) {
        ActivityController<MainActivity> main = startAndAgree();
        return logIn(compose, main, openLoginPage(main));
    }

    /**
     * As signIn, from the setting tab's login entry: the tab selected, its user row ("not logged in")
     * tapped; returns MainActivity on the setting tab, signed in.
     */
    public static ActivityController<MainActivity> signInFromSettingTab(ComposeTestRule compose) {
        ActivityController<MainActivity> main = startAndAgree();
        main.get().findViewById(R.id.tab_setting).performClick();
        pass(1000);
        View row = viewWithText(screen(main.get()), main.get().getString(R.string.txt_not_login));
        return logIn(compose, main, openLoginPage(main, () -> tap(row)));
    }

    /** On the open login page: password mode, the demo account, the terms agreed, login; back on MainActivity. */
    static ActivityController<MainActivity> logIn(ComposeTestRule compose, ActivityController<MainActivity> main,
                                                  ActivityController<ComposeActivity> page) {
        Context context = page.get();
        performClick(compose.onNode(iconAbove(compose, context.getString(R.string.txt_login_by_password)), false));
        SemanticsNodeInteractionCollection fields = compose.onAllNodes(hasSetTextAction(), false);
        performTextInput(fields.get(0), DEMO_PHONE);
        performTextInput(fields.get(1), DEMO_PASSWORD);
        performClick(compose.onNode(hasContentDescription("checkbox", false, false), false));
        performClick(compose.onNode(hasClickAction().and(
                hasText(context.getString(R.string.txt_login), false, false)), false));
        waitFor(() -> page.get().isFinishing());
        backTo(main, page);
        return main;
    }

    /** Taps a view as a finger would: down and up at its centre, through its window. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        pass(500);
    }

    /** The shown text view under root whose text is exactly text; fails when there is none. */
    public static TextView viewWithText(View root, String text) {
        TextView found = findText(root, text);
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" among " + visibleTexts(root));
        }
        return found;
    }

    private static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the activity the app last asked to start, as the system would, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> openStarted(Class<T> expected) {
        Intent intent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null
                || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent + ", not " + expected.getSimpleName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        pass(1000);
        return controller;
    }

    /**
     * The phone's app store, as the host has it: an app whose page opens for market:// links. From
     * here on an activity start that no installed app answers fails, as on a phone.
     */
    public static void addAppStore() {
        Context context = ApplicationProvider.getApplicationContext();
        ComponentName store = new ComponentName("com.meizu.mstore", "com.meizu.mstore.AppDetailsActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, filter);
        shadowOf((Application) context).checkActivities(true);
    }

    /**
     * The phone's Flyme account, as the host adds it: the account app (com.meizu.account), its account
     * type, and (unless name is null) an account of that type holding the code its service grants.
     */
    public static void addFlymeAccount(String name, String code) {
        Context context = ApplicationProvider.getApplicationContext();
        PackageInfo app = new PackageInfo();
        app.packageName = "com.meizu.account";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.metaData = new Bundle();
        shadowOf(context.getPackageManager()).installPackage(app);
        AccountManager accounts = AccountManager.get(context);
        shadowOf(accounts).addAuthenticator("com.meizu.account");
        if (name != null) {
            Account account = new Account(name, "com.meizu.account");
            shadowOf(accounts).addAccount(account);
            accounts.setAuthToken(account, "code", code);
        }
    }
}
