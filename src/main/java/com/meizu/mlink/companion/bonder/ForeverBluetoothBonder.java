/*
 * Keeps a broadcast receiver registered from construction until unregisterMe. For Bluetooth
 * devices whose address passes an allow-list, it auto-confirms pairing requests and logs
 * bond-state changes. Callers fill the list with addAllowedAddress or allowAll and shrink it with
 * the remove methods. The receiver reads the same concurrent set, so each edit applies from the
 * next broadcast on. Bond changes are handled on a new thread; pairing requests are handled inside
 * the receiver's own call.
 */
package com.meizu.mlink.companion.bonder;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class ForeverBluetoothBonder {

    /** broadcast 命中过滤器 */
    private static final IntentFilter BONDING_FILTER = new IntentFilter();

    static {
        BONDING_FILTER.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        BONDING_FILTER.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Priority 500 is below the 501 used by OnceBluetoothBonder. For the ordered pairing
        // broadcast, that receiver therefore runs first, and if it aborts the broadcast this one
        // never sees the request.
        BONDING_FILTER.setPriority(500);
    }

    /**
     * Wildcard entry: while it is in the set, isValidAddress accepts every address, whatever else
     * the set holds.
     */
    public static final String MATCH_ANY_ADDRESS = "*";

    private static final String TAG = "ForeverBonder";

    /**
     * Application context, so the registration is not tied to the caller's component; registerMe
     * and unregisterMe both go through it.
     */
    public Context appContext;

    /**
     * A concurrent key set, because callers edit it while receiver worker threads read it in
     * isValidAddress.
     */
    private final Set<String> allowedAddresses = ConcurrentHashMap.newKeySet();

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    // goAsync keeps the broadcast open after onReceive returns. finish must run
                    // after the handler, or the system treats the receiver as still busy.
                    final PendingResult pendingResult = goAsync();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleBondingAction(context, intent);
                            pendingResult.finish();
                        }
                    }).start();
                }
                break;
                case BluetoothDevice.ACTION_PAIRING_REQUEST: {
                    // Handled inline because abortBroadcast on the receiver only takes effect
                    // while onReceive is still running for the ordered broadcast.
                    handlePairingAction(context, intent);
                }
                break;
                default:
                    break;
            }
        }
    };


    /**
     * Registers at once, so a new instance listens before any address is allowed; until one is
     * added, every device is ignored.
     */
    public ForeverBluetoothBonder(Context context) {
        this.appContext = context.getApplicationContext();
        registerMe();
    }

    private void handlePairingAction(Context context, Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        final int pairingVariant =
                intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
        Timber.tag(TAG).d("pairing request received pairing variant: ( %s )", pairingVariant);
        if (!isValidAddress(device.getAddress())) {
            Timber.tag(TAG).d("handlePairingAction ignore device %s", device.getAddress());
            return;
        }

        // setPairingConfirmation needs BLUETOOTH_PRIVILEGED. Without it nothing is confirmed or
        // aborted, and the request passes on to lower-priority receivers.
        if (ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.BLUETOOTH_PRIVILEGED)
                == PackageManager.PERMISSION_GRANTED) {
            device.setPairingConfirmation(true);
            // Keeps lower-priority receivers from also handling this pairing request.
            broadcastReceiver.abortBroadcast();
        }
    }

    public void addAllowedAddress(String address) {
        allowedAddresses.add(address);
    }

    public void allowAll() {
        allowedAddresses.add(MATCH_ANY_ADDRESS);
    }

    public void handleBondingAction(Context context, Intent intent) {
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if(device == null) {
            return;
        }
        if (!isValidAddress(device.getAddress())) {
            Timber.tag(TAG).d("handleBondingAction ignore device %s", device.getAddress());
            return;
        }
        final int description =
                intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        final int previousBondState =
                intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
        switch (description) {
            case BluetoothDevice.BOND_BONDING: {
                Timber.tag(TAG).d("Bonder: starting bonding with %s", device.getAddress());
                break;
            }
            case BluetoothDevice.BOND_BONDED: {
                Timber.tag(TAG).d("Bonder: bonded with %s", device.getAddress());
                break;
            }
            // This branch only logs. A BOND_NONE that follows BOND_BONDING is read as a failed
            // attempt; any other previous state is read as a lost bond.
            case BluetoothDevice.BOND_NONE: {
                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                    Timber.tag(TAG).e("Bonder: bonding failed for %s", device.getAddress());
                } else {
                    Timber.tag(TAG).e("Bonder: bond lost for %s", device.getAddress());
                }
                break;
            }
        }
    }

    /**
     * Returns true when any entry equals the address exactly (case-sensitive) or is the wildcard.
     * An empty set gives false for every address.
     */
    public boolean isValidAddress(String address) {
        return allowedAddresses.stream().anyMatch(allowed->{
            return address.equals(allowed) || MATCH_ANY_ADDRESS.equals(allowed);
        });
    }

    public void registerMe() {
        appContext.registerReceiver(broadcastReceiver, BONDING_FILTER);
    }

    public void removeAllAllowedAddresses() {
        allowedAddresses.clear();
    }

    public void removeAllowedAddress(String address) {
        allowedAddresses.remove(address);
    }

    /**
     * Undoes the registration made in the constructor; a second call without a new registerMe
     * makes the platform throw IllegalArgumentException.
     */
    public void unregisterMe() {
        appContext.unregisterReceiver(broadcastReceiver);
    }
}
