// Stands in for the radio world around the phone (no device is rebuilt): the phone's Bluetooth and
// Wi-Fi are on (the person may switch Bluetooth off and on), the home Wi-Fi network is in range, and the device stand-ins placed near the phone
// advertise to the phone's LE scans and answer the GATT connections the app opens to them. It works
// over Robolectric's shadows: ShadowBluetoothAdapter (state), ShadowBluetoothLeScanner (the running
// scans, whose callbacks get each advert), ShadowBluetoothDevice (a connection interceptor per
// device) and ShadowWifiManager (the networks a Wi-Fi scan finds). GATT events reach the app on a
// thread of their own, as the platform's Bluetooth callbacks do.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.test.core.app.ApplicationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

public final class Air {
    /** The home network: a 2.4 GHz WPA2 access point. */
    public static final String HOME_SSID = "HomeWiFi";
    public static final String HOME_PASSWORD = "home-wifi-2024";

    /** How often a device in reach advertises. */
    static final long ADVERT_INTERVAL_MS = 500;

    private static final List<NearbyDevice> sNear = new CopyOnWriteArrayList<>();
    private static HandlerThread sRadioThread;
    private static Handler sRadio;
    private static Handler sMain;
    private static boolean sAdvertising;

    private Air() {
    }

    /** A device stand-in the phone can hear: its adverts while in reach. */
    public interface NearbyDevice {
        List<ScanResult> adverts();

        boolean inReach();
    }

    /**
     * The phone as the user keeps it, up for a minute: Bluetooth on, Wi-Fi on and joined to the home network, which
     * a Wi-Fi scan finds (with a neighbour's 5 GHz network).
     */
    public static void phoneRadiosOn() {
        // The phone has been up for a while (the app reads the time since boot).
        if (SystemClock.elapsedRealtime() < 60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60_000 - SystemClock.elapsedRealtime()));
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Context context = ApplicationProvider.getApplicationContext();
        WifiManager wifi = context.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        List<android.net.wifi.ScanResult> networks = new ArrayList<>();
        networks.add(ShadowScanResult.newInstance(HOME_SSID, "a4:50:46:00:00:01", "[WPA2-PSK-CCMP][ESS]", -48, 2437));
        networks.add(ShadowScanResult.newInstance("Neighbour-5G", "a4:50:46:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 5180));
        shadowOf(wifi).setScanResults(networks);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME_SSID);
        shadowOf(info).setFrequency(2437);
        shadowOf(info).setRssi(-48);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * The person switches the phone's Bluetooth off or on: the adapter passes through turning off (on) to off (on),
     * each change broadcast as Android does (ACTION_STATE_CHANGED with the new and the previous state).
     */
    public static void switchBluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        int[] states = on ? new int[] {BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}
                : new int[] {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
        for (int state : states) {
            Intent change = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, adapter.getState())
                    .putExtra(BluetoothAdapter.EXTRA_STATE, state);
            shadowOf(adapter).setState(state);
            ApplicationProvider.getApplicationContext().sendBroadcast(change);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the home access point lets a device in with this network name and key. */
    static boolean homeWifiAccepts(String ssid, String password) {
        return HOME_SSID.equals(ssid) && HOME_PASSWORD.equals(password);
    }

    /** Puts a device near the phone: from now on its adverts reach the phone's LE scans. */
    public static void place(NearbyDevice device) {
        sNear.add(device);
        if (!sAdvertising) {
            sAdvertising = true;
            main().post(Air::advertise);
        }
    }

    /**
     * Puts the named stand-in near the phone (as the start command's -Dstart.device does):
     * wifi-light (a Wi-Fi bulb, 22Q1, firmware 1.0.2), mesh-light (a Bluetooth-mesh bedside lamp,
     * T25N, 1.0.2) or controller (a remote control, R01C, 1.0.0).
     */
    public static NearbyDevice placeByName(String name) {
        NearbyDevice device;
        switch (name) {
            case "wifi-light":
                device = new WifiLight("C8:47:8C:10:20:31", "22Q1", 0x8868, 0x01, 1, 0, 2);
                break;
            case "mesh-light":
                device = new MeshLight("D4:F0:EA:00:11:21", 1, 0x8870, 0x01, 1, 0, 2);
                break;
            case "controller":
                device = new Controller("F0:22:33:44:55:66", "R01C", 1, 0, 0);
                break;
            default:
                throw new IllegalArgumentException("no device stand-in named " + name);
        }
        place(device);
        return device;
    }

    /** Takes every device away (the end of a test). */
    public static void clear() {
        sNear.clear();
        sAdvertising = false;
        if (sMain != null) {
            sMain.removeCallbacksAndMessages(null);
        }
        if (sRadioThread != null) {
            sRadioThread.quit();
            sRadioThread = null;
            sRadio = null;
        }
    }

    private static Handler main() {
        if (sMain == null || sMain.getLooper() != Looper.getMainLooper()) {
            sMain = new Handler(Looper.getMainLooper());
        }
        return sMain;
    }

    /** The thread GATT events reach the app on. */
    static synchronized Handler radio() {
        if (sRadio == null) {
            sRadioThread = new HandlerThread("bt_radio");
            sRadioThread.start();
            sRadio = new Handler(sRadioThread.getLooper());
        }
        return sRadio;
    }

    /** Every device in reach sends its adverts to each running scan whose filters let them through. */
    private static void advertise() {
        if (!sAdvertising) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                ScanCallback callback = scan.scanCallback();
                if (callback == null) {
                    continue;
                }
                for (NearbyDevice device : sNear) {
                    if (!device.inReach()) {
                        continue;
                    }
                    for (ScanResult advert : device.adverts()) {
                        if (passes(scan.scanFilters(), advert)) {
                            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
                        }
                    }
                }
            }
        }
        main().postDelayed(Air::advertise, ADVERT_INTERVAL_MS);
    }

    private static boolean passes(List<ScanFilter> filters, ScanResult advert) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(advert)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the phone's time run on by millis: the main looper in steps of 50 ms, and between steps
     * the radio thread and the app's worker threads get (real) time to answer.
     */
    public static void pass(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            long step = Math.min(50, end - SystemClock.uptimeMillis());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time run on (fake time in steps of 100 ms, with the real time that timers on the app's
     * worker threads need) until done holds, for at most maxMillis of fake time; then, with the
     * clock held, gives a loaded machine's workers up to 20 s more to answer.
     */
    public static boolean passUntil(java.util.function.BooleanSupplier done, long maxMillis) {
        long end = SystemClock.uptimeMillis() + maxMillis;
        while (!done.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) {
                for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
                    settle();
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return done.getAsBoolean();
            }
            pass(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** Waits (real time, a little) for the radio thread to finish what is due and the workers to answer. */
    static void settle() {
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 2; i++) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Handler radio = sRadio;
            quiet = radio != null && !radio.getLooper().getQueue().isIdle() ? 0 : quiet + 1;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<ScanResult> none() {
        return Collections.emptyList();
    }
}
